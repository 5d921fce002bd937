package gdxdiff;

import com.gams.api.gdx;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the GAMS utility gdxdiff (not to be had here), started by stubs/bin/gdxdiff as
 * de.brisavia.ggig.BatchTaskHandler.executeGdxdiff calls it:
 * <code>gdxdiff new.gdx old.gdx diff.gdx RelEps=0.01 ID="sym1 sym2"</code>. Written from that
 * caller and from BatchTaskHandler.reportGdxdiffToHtml, which reads the result.
 * <p>
 * What it does: reads the two files through com.gams.api.gdx (the GDX stand-in), compares the
 * sets and parameters of the same name (only those named by ID, when ID names any), and writes
 * the difference file: a set FilesCompared (File1, File2 with the file names as texts) and, for
 * each symbol with differences, the symbol with one more dimension whose last key is diff1/diff2
 * (value in file 1/2, when |x-y|/max(|x|,|y|) exceeds RelEps) or ins1/ins2 (record only in
 * file 1/2). What it does not do: no Eps, no field or other options, no variables or equations,
 * no real GDX files.
 */
public class GdxDiff {

	private static class Sym {
		int dim;
		int type;
		String text;
		Map<String, Double> records = new LinkedHashMap<String, Double>();
	}

	private static String unquote(String s) {
		return s.replace("\"", "").replace("'", "").trim();
	}

	private static Map<String, Sym> read(String file) {
		gdx g = new gdx();
		g.CreateD(".", new String[1]);
		int[] err = new int[1];
		if (g.OpenRead(file, err) == 0)
			throw new IllegalArgumentException("cannot read " + file + " (error " + err[0] + ")");
		int[] symCount = new int[1];
		int[] uelCount = new int[1];
		g.SystemInfo(symCount, uelCount);
		Map<String, Sym> symbols = new LinkedHashMap<String, Sym>();
		for (int i = 1; i <= symCount[0]; i++) {
			String[] name = new String[1];
			int[] dim = new int[1];
			int[] type = new int[1];
			g.SymbolInfo(i, name, dim, type);
			int[] rec = new int[1];
			int[] userInfo = new int[1];
			String[] text = new String[1];
			g.SymbolInfoX(i, rec, userInfo, text);
			Sym s = new Sym();
			s.dim = dim[0];
			s.type = type[0];
			s.text = text[0];
			if (s.type == 0 || s.type == 1) {
				String[] keys = new String[Math.max(1, s.dim)];
				double[] vals = new double[5];
				int[] first = new int[1];
				g.DataReadStrStart(i, rec);
				while (g.DataReadStr(keys, vals, first) != 0) {
					StringBuilder key = new StringBuilder();
					for (int k = 0; k < s.dim; k++)
						key.append(k == 0 ? "" : "\t").append(keys[k]);
					s.records.put(key.toString(), s.type == 0 ? 0.0 : vals[0]);
				}
				g.DataReadDone();
				symbols.put(name[0].toLowerCase(), s);
			}
		}
		g.Close();
		return symbols;
	}

	public static void main(String[] args) {
		List<String> files = new ArrayList<String>();
		double relEps = 0;
		List<String> ids = new ArrayList<String>();
		for (String a : args) {
			String u = unquote(a);
			if (u.toLowerCase().startsWith("releps="))
				relEps = Double.parseDouble(u.substring(7).trim());
			else if (u.toLowerCase().startsWith("id=")) {
				for (String id : u.substring(3).split("[ ,]"))
					if (!id.trim().isEmpty())
						ids.add(id.trim().toLowerCase());
			} else if (!u.contains("="))
				files.add(u);
		}
		if (files.size() < 2) {
			System.err.println("usage: gdxdiff file1 file2 [diffile] [RelEps=x] [ID=\"ids\"]");
			System.exit(1);
		}
		String diffFile = files.size() > 2 ? files.get(2) : "diffile.gdx";
		Map<String, Sym> one = read(files.get(0));
		Map<String, Sym> two = read(files.get(1));
		boolean anyId = false;
		for (String id : ids)
			if (one.containsKey(id) || two.containsKey(id))
				anyId = true;

		gdx out = new gdx();
		out.CreateD(".", new String[1]);
		int[] err = new int[1];
		out.OpenWrite(diffFile, "gdxdiff stand-in", err);
		int[] txt = new int[1];
		out.DataWriteStrStart("FilesCompared", "Files compared", 1, 0, 0);
		out.AddSetText(files.get(0), txt);
		out.DataWriteStr(new String[] { "File1" }, new double[] { txt[0] });
		out.AddSetText(files.get(1), txt);
		out.DataWriteStr(new String[] { "File2" }, new double[] { txt[0] });
		out.DataWriteDone();
		int nDiffSymbols = 0;
		for (String name : one.keySet()) {
			if (anyId && !ids.contains(name))
				continue;
			Sym a = one.get(name);
			Sym b = two.get(name);
			if (b == null || b.dim != a.dim)
				continue;
			List<String[]> recs = new ArrayList<String[]>();
			List<Double> vals = new ArrayList<Double>();
			for (Map.Entry<String, Double> e : a.records.entrySet()) {
				Double other = b.records.get(e.getKey());
				if (other == null) {
					recs.add(keys(e.getKey(), a.dim, "ins1"));
					vals.add(e.getValue());
				} else {
					double x = e.getValue();
					double y = other;
					double scale = Math.max(Math.abs(x), Math.abs(y));
					double rel = scale == 0 ? 0 : Math.abs(x - y) / scale;
					if (rel > relEps) {
						recs.add(keys(e.getKey(), a.dim, "diff1"));
						vals.add(x);
						recs.add(keys(e.getKey(), a.dim, "diff2"));
						vals.add(y);
					}
				}
			}
			for (Map.Entry<String, Double> e : b.records.entrySet())
				if (!a.records.containsKey(e.getKey())) {
					recs.add(keys(e.getKey(), a.dim, "ins2"));
					vals.add(e.getValue());
				}
			if (recs.isEmpty())
				continue;
			nDiffSymbols++;
			out.DataWriteStrStart(name, a.text, a.dim + 1, 1, 0);
			for (int i = 0; i < recs.size(); i++)
				out.DataWriteStr(recs.get(i), new double[] { vals.get(i) });
			out.DataWriteDone();
		}
		out.Close();
		System.out.println("GDXDIFF stand-in: " + files.get(0) + " vs " + files.get(1) + ", "
				+ (nDiffSymbols == 0 ? "no differences" : nDiffSymbols + " symbol(s) differ") + " -> " + diffFile);
	}

	private static String[] keys(String key, int dim, String marker) {
		String[] k = new String[dim + 1];
		String[] parts = dim == 0 ? new String[0] : key.split("\t", -1);
		for (int i = 0; i < dim; i++)
			k[i] = parts[i];
		k[dim] = marker;
		return k;
	}
}
