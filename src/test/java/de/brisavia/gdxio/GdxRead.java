package de.brisavia.gdxio;

import com.gams.api.gdx;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Test help: reads one symbol of a GDX file back through the gdx read calls.
 */
public class GdxRead {

	/** Values of symbol by their keys joined with "." (a scalar under ""). */
	public static Map<String, Double> values(File file, String symbol) {
		Map<String, Double> values = new LinkedHashMap<String, Double>();
		read(file, symbol, values, null);
		return values;
	}

	/** Element texts of set symbol by their keys joined with "." (empty text for none). */
	public static Map<String, String> texts(File file, String symbol) {
		Map<String, String> texts = new LinkedHashMap<String, String>();
		read(file, symbol, null, texts);
		return texts;
	}

	private static void read(File file, String symbol, Map<String, Double> values, Map<String, String> texts) {
		gdx g = new gdx();
		g.CreateD(".", new String[1]);
		int[] err = new int[1];
		if (g.OpenRead(file.getPath(), err) == 0)
			throw new IllegalStateException("cannot read " + file + ": " + err[0]);
		int[] symNr = new int[1];
		if (g.FindSymbol(symbol, symNr) != 1)
			throw new IllegalStateException(symbol + " not in " + file);
		String[] name = new String[1];
		int[] dim = new int[1];
		int[] type = new int[1];
		g.SymbolInfo(symNr[0], name, dim, type);
		int[] nRec = new int[1];
		g.DataReadStrStart(symNr[0], nRec);
		String[] keys = new String[20];
		double[] vals = new double[5];
		int[] dimFirst = new int[1];
		String[] text = new String[1];
		int[] node = new int[1];
		while (g.DataReadStr(keys, vals, dimFirst) != 0) {
			StringBuilder key = new StringBuilder();
			for (int i = 0; i < dim[0]; i++)
				key.append(i > 0 ? "." : "").append(keys[i]);
			if (values != null)
				values.put(key.toString(), vals[0]);
			if (texts != null)
				texts.put(key.toString(), g.GetElemText((int) vals[0], text, node) != 0 ? text[0] : "");
		}
		g.DataReadDone();
		g.Close();
	}
}
