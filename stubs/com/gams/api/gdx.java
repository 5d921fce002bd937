package com.gams.api;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Stand-in for the GAMS GDX library class com.gams.api.gdx, which is not served anywhere.
 * It has only the members this program calls, written from the callers (not from the real
 * library). What it really does: it stores what is written (sets with element texts,
 * parameters, acronyms) in a plain UTF-8 text file of its own and reads that file back through
 * the same calls. What it does not do: it reads and writes no real GDX files (the two formats
 * are foreign to each other), loads no GAMS library, keeps no domain information and does not
 * sort records (they come back in the order they were written).
 * <p>
 * File layout: a header of tab-separated lines (GDXSTANDIN, UEL n + n labels, TEXT n + n texts,
 * ACRONYM n + n lines name/text/index, SYMBOL n + n lines name/dim/type/userInfo/records/values
 * per record/byte offset/explanatory text), a line DATA, then per symbol its records, one a line:
 * the label numbers of the keys and the values, tab-separated. Labels match case-insensitively
 * (the first spelling is kept). Records go to a temporary file while writing and the file is
 * only written on Close, so a writer that is never closed leaves the target untouched.
 * Return values are int, nonzero for success, unless noted; out-parameters are arrays.
 */
public class gdx {

	/** an acronym n is written as the value n * ACRONYM_BASE (a float-safe number) */
	private static final double ACRONYM_BASE = 1.0E30;

	private static final int MAX_DIM = 20;

	private static final String MAGIC = "GDXSTANDIN";

	/** no file, writing, reading */
	private static final int MODE_NONE = 0;
	private static final int MODE_WRITE = 1;
	private static final int MODE_READ = 2;

	private int mode = MODE_NONE;

	// ---- tables shared by writing and reading
	private ArrayList<String> uels = new ArrayList<String>();
	private HashMap<String, Integer> uelNumbers = new HashMap<String, Integer>();
	private ArrayList<String> texts = new ArrayList<String>();
	private HashMap<String, Integer> textNumbers = new HashMap<String, Integer>();
	private ArrayList<String[]> acronyms = new ArrayList<String[]>();
	private ArrayList<Symbol> symbols = new ArrayList<Symbol>();

	// ---- writing
	private File target;
	private String producer;
	private File recordFile;
	private BufferedWriter recordWriter;
	private long recordBytes;
	private Symbol openSymbol;
	private boolean writeFailed;

	// ---- reading
	private File source;
	private long dataStart;
	private InputStream recordReader;
	private Symbol readSymbol;
	private int recordsLeft;
	private int[] lastKeys;

	/** One symbol of the file. */
	private static class Symbol {
		String name;
		String explText;
		int dim;
		int type;
		int userInfo;
		int recCount;
		int valCount;
		long offset;
	}

	public gdx() {
	}

	// ------------------------------------------------------------------ library

	/** Nothing to load: always succeeds. */
	public int Create(String[] msg) {
		if (msg != null && msg.length > 0)
			msg[0] = "";
		return 1;
	}

	/** The system directory is not used: always succeeds. */
	public int CreateD(String sysDir, String[] msg) {
		return Create(msg);
	}

	public int GetDLLVersion(String[] version) {
		if (version != null && version.length > 0)
			version[0] = "GDX text stand-in 1.0";
		return 1;
	}

	/** Ends any open file. */
	public int Free() {
		Close();
		return 1;
	}

	/**
	 * In write mode the file is written now (header, then the records); in read mode the file
	 * is released, while its labels stay available to UMUelGet.
	 */
	public int Close() {
		int rc = 1;
		if (mode == MODE_WRITE) {
			if (openSymbol != null)
				DataWriteDone();
			rc = writeTarget() ? 1 : 0;
		} else if (mode == MODE_READ) {
			DataReadDone();
		}
		mode = MODE_NONE;
		return rc;
	}

	// ------------------------------------------------------------------ writing

	public int OpenWrite(String fileName, String producer, int[] err) {
		return OpenWriteEx(fileName, producer, 0, err);
	}

	/**
	 * Checks that the file can be created and starts a new, empty data set. Returns 0 (and err[0]
	 * nonzero) when not; later write calls then fail quietly.
	 */
	public int OpenWriteEx(String fileName, String producer, int compr, int[] err) {
		Close();
		reset();
		setErr(err, 0);
		mode = MODE_WRITE;
		writeFailed = true;
		if (fileName == null) {
			setErr(err, 2);
			return 0;
		}
		target = new File(fileName);
		this.producer = producer == null ? "" : producer;
		try {
			// the target must be creatable now
			new FileOutputStream(target).close();
			recordFile = File.createTempFile("gdxstandin", ".rec");
			recordFile.deleteOnExit();
			recordWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(recordFile), StandardCharsets.UTF_8));
			recordBytes = 0;
		} catch (IOException e) {
			setErr(err, 2);
			return 0;
		}
		writeFailed = false;
		return 1;
	}

	/**
	 * Opens a symbol for writing (type 0 set, 1 parameter, 2 variable, 3 equation). An open
	 * symbol is finished first. A name already written fails.
	 */
	public int DataWriteStrStart(String name, String explText, int dim, int type, int userInfo) {
		if (mode != MODE_WRITE || writeFailed)
			return 0;
		if (openSymbol != null)
			DataWriteDone();
		if (name == null || name.trim().isEmpty() || dim < 0 || dim > MAX_DIM || findSymbol(name) != -1)
			return 0;
		Symbol s = new Symbol();
		s.name = name.trim();
		s.explText = explText == null ? "" : explText;
		s.dim = dim;
		s.type = type;
		s.userInfo = userInfo;
		s.valCount = (type == 2 || type == 3) ? 5 : 1;
		s.offset = recordBytes;
		s.recCount = 0;
		symbols.add(s);
		openSymbol = s;
		return 1;
	}

	/**
	 * Writes one record of the open symbol: keys[0..dim-1] (trimmed, null as empty) and vals[0]
	 * (five values for variables and equations).
	 */
	public int DataWriteStr(String[] keys, double[] vals) {
		if (openSymbol == null || writeFailed || vals == null)
			return 0;
		if (openSymbol.dim > 0 && (keys == null || keys.length < openSymbol.dim))
			return 0;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < openSymbol.dim; i++) {
			sb.append(uelNumber(keys[i] == null ? "" : keys[i].trim()));
			sb.append('\t');
		}
		for (int i = 0; i < openSymbol.valCount; i++) {
			if (i > 0)
				sb.append('\t');
			sb.append(i < vals.length ? Double.toString(vals[i]) : "0.0");
		}
		sb.append('\n');
		String line = sb.toString();
		try {
			recordWriter.write(line);
		} catch (IOException e) {
			writeFailed = true;
			return 0;
		}
		recordBytes += line.getBytes(StandardCharsets.UTF_8).length;
		openSymbol.recCount++;
		return 1;
	}

	public int DataWriteDone() {
		if (openSymbol == null)
			return 0;
		openSymbol = null;
		return 1;
	}

	/** Registers an element text: 0 for an empty text, equal texts share a number (1, 2, ..). */
	public int AddSetText(String text, int[] txtNr) {
		if (text == null || text.isEmpty()) {
			txtNr[0] = 0;
			return 1;
		}
		Integer nr = textNumbers.get(text);
		if (nr == null) {
			texts.add(text);
			nr = texts.size();
			textNumbers.put(text, nr);
		}
		txtNr[0] = nr;
		return 1;
	}

	/** Registers acronym number index (1-based); a number given twice keeps the last name. */
	public int AcronymAdd(String name, String text, int index) {
		for (int i = 0; i < acronyms.size(); i++)
			if (Integer.parseInt(acronyms.get(i)[2]) == index) {
				acronyms.set(i, new String[] { name, text == null ? "" : text, Integer.toString(index) });
				return index;
			}
		acronyms.add(new String[] { name, text == null ? "" : text, Integer.toString(index) });
		return index;
	}

	/** The value that stands for acronym number index in a record. */
	public double AcronymValue(int index) {
		return index * ACRONYM_BASE;
	}

	// ------------------------------------------------------------------ reading

	/** Reads the header of the file; err[0] is 0 on success. */
	public int OpenRead(String fileName, int[] err) {
		Close();
		reset();
		setErr(err, 0);
		source = new File(fileName);
		try (InputStream in = new BufferedInputStream(new FileInputStream(source))) {
			long[] pos = new long[1];
			String[] head = split(readLine(in, pos));
			if (head.length < 1 || !MAGIC.equals(head[0]))
				throw new IOException("not a GDX stand-in file");
			producer = head.length > 2 ? unescape(head[2]) : "";
			int n = count(readLine(in, pos), "UEL");
			for (int i = 0; i < n; i++) {
				String uel = unescape(readLine(in, pos));
				uels.add(uel);
				uelNumbers.put(uel.toLowerCase(), uels.size());
			}
			n = count(readLine(in, pos), "TEXT");
			for (int i = 0; i < n; i++) {
				String text = unescape(readLine(in, pos));
				texts.add(text);
				textNumbers.put(text, texts.size());
			}
			n = count(readLine(in, pos), "ACRONYM");
			for (int i = 0; i < n; i++) {
				String[] a = split(readLine(in, pos));
				acronyms.add(new String[] { unescape(a[0]), unescape(a[1]), a[2] });
			}
			n = count(readLine(in, pos), "SYMBOL");
			for (int i = 0; i < n; i++) {
				String[] f = split(readLine(in, pos));
				Symbol s = new Symbol();
				s.name = unescape(f[0]);
				s.dim = Integer.parseInt(f[1]);
				s.type = Integer.parseInt(f[2]);
				s.userInfo = Integer.parseInt(f[3]);
				s.recCount = Integer.parseInt(f[4]);
				s.valCount = Integer.parseInt(f[5]);
				s.offset = Long.parseLong(f[6]);
				s.explText = f.length > 7 ? unescape(f[7]) : "";
				symbols.add(s);
			}
			if (!"DATA".equals(readLine(in, pos)))
				throw new IOException("DATA line missing");
			dataStart = pos[0];
		} catch (IOException | RuntimeException e) {
			reset();
			setErr(err, (e instanceof java.io.FileNotFoundException) ? 2 : 3);
			return 0;
		}
		mode = MODE_READ;
		return 1;
	}

	public int SystemInfo(int[] symCount, int[] uelCount) {
		symCount[0] = symbols.size();
		uelCount[0] = uels.size();
		return mode == MODE_READ ? 1 : 0;
	}

	/** symNr is 1-based. */
	public int SymbolInfo(int symNr, String[] name, int[] dim, int[] type) {
		Symbol s = symbol(symNr);
		if (s == null)
			return 0;
		name[0] = s.name;
		dim[0] = s.dim;
		type[0] = s.type;
		return 1;
	}

	public int SymbolInfoX(int symNr, int[] recCount, int[] userInfo, String[] explText) {
		Symbol s = symbol(symNr);
		if (s == null)
			return 0;
		recCount[0] = s.recCount;
		userInfo[0] = s.userInfo;
		explText[0] = s.explText;
		return 1;
	}

	/** Case-insensitive; returns 1 and the 1-based number when found. */
	public int FindSymbol(String name, int[] symNr) {
		int i = findSymbol(name);
		if (i == -1)
			return 0;
		symNr[0] = i + 1;
		return 1;
	}

	public int DataReadStrStart(int symNr, int[] recCount) {
		DataReadDone();
		readSymbol = (mode == MODE_READ) ? symbol(symNr) : null;
		if (readSymbol == null)
			return 0;
		recCount[0] = readSymbol.recCount;
		try {
			recordReader = new BufferedInputStream(new FileInputStream(source));
			long toSkip = dataStart + readSymbol.offset;
			while (toSkip > 0) {
				long skipped = recordReader.skip(toSkip);
				if (skipped <= 0)
					throw new IOException("file too short");
				toSkip -= skipped;
			}
		} catch (IOException e) {
			DataReadDone();
			return 0;
		}
		recordsLeft = readSymbol.recCount;
		lastKeys = null;
		return 1;
	}

	/**
	 * Reads the next record: keys[0..dim-1], the values into vals (as far as it reaches) and in
	 * dimFirst[0] the first (1-based) key position that differs from the record before. Returns 0
	 * after the last record.
	 */
	public int DataReadStr(String[] keys, double[] vals, int[] dimFirst) {
		if (recordReader == null || recordsLeft <= 0)
			return 0;
		String[] f;
		try {
			f = split(readLine(recordReader, new long[1]));
		} catch (IOException e) {
			return 0;
		}
		recordsLeft--;
		int dim = readSymbol.dim;
		int[] nrs = new int[dim];
		int first = dim + 1;
		for (int i = 0; i < dim; i++) {
			nrs[i] = Integer.parseInt(f[i]);
			keys[i] = uels.get(nrs[i] - 1);
			if (first > dim && (lastKeys == null || lastKeys[i] != nrs[i]))
				first = i + 1;
		}
		lastKeys = nrs;
		for (int i = 0; i < readSymbol.valCount && i < vals.length; i++)
			vals[i] = Double.parseDouble(f[dim + i]);
		if (dimFirst != null && dimFirst.length > 0)
			dimFirst[0] = first;
		return 1;
	}

	/** Ends reading a symbol (also fine without a start). */
	public int DataReadDone() {
		if (recordReader != null) {
			try {
				recordReader.close();
			} catch (IOException e) {
				// nothing to do
			}
		}
		recordReader = null;
		readSymbol = null;
		recordsLeft = 0;
		return 1;
	}

	/** Label number uelNr (1..count); map[0] gets -1 (no user mapping). */
	public int UMUelGet(int uelNr, String[] uel, int[] map) {
		if (map != null && map.length > 0)
			map[0] = -1;
		if (uelNr < 1 || uelNr > uels.size()) {
			uel[0] = "?" + uelNr;
			return 0;
		}
		uel[0] = uels.get(uelNr - 1);
		return 1;
	}

	/** Element text number txtNr; returns 0 (and an empty text) for 0 or an unknown number. */
	public int GetElemText(int txtNr, String[] text, int[] node) {
		if (node != null && node.length > 0)
			node[0] = 0;
		if (txtNr < 1 || txtNr > texts.size()) {
			text[0] = "";
			return 0;
		}
		text[0] = texts.get(txtNr - 1);
		return 1;
	}

	public int AcronymCount() {
		return acronyms.size();
	}

	/** n is 1-based. */
	public int AcronymGetInfo(int n, String[] name, String[] text, int[] index) {
		if (n < 1 || n > acronyms.size())
			return 0;
		String[] a = acronyms.get(n - 1);
		name[0] = a[0];
		text[0] = a[1];
		index[0] = Integer.parseInt(a[2]);
		return 1;
	}

	// ------------------------------------------------------------------ helpers

	private void reset() {
		uels = new ArrayList<String>();
		uelNumbers = new HashMap<String, Integer>();
		texts = new ArrayList<String>();
		textNumbers = new HashMap<String, Integer>();
		acronyms = new ArrayList<String[]>();
		symbols = new ArrayList<Symbol>();
		openSymbol = null;
		readSymbol = null;
		recordWriter = null;
		recordFile = null;
		recordsLeft = 0;
	}

	private static void setErr(int[] err, int code) {
		if (err != null && err.length > 0)
			err[0] = code;
	}

	/** symNr is 1-based; null when there is no such symbol. */
	private Symbol symbol(int symNr) {
		return (symNr < 1 || symNr > symbols.size()) ? null : symbols.get(symNr - 1);
	}

	private int findSymbol(String name) {
		if (name == null)
			return -1;
		for (int i = 0; i < symbols.size(); i++)
			if (symbols.get(i).name.equalsIgnoreCase(name.trim()))
				return i;
		return -1;
	}

	private int uelNumber(String uel) {
		Integer nr = uelNumbers.get(uel.toLowerCase());
		if (nr == null) {
			uels.add(uel);
			nr = uels.size();
			uelNumbers.put(uel.toLowerCase(), nr);
		}
		return nr;
	}

	/** Writes header and records to the target; the temporary record file is removed. */
	private boolean writeTarget() {
		boolean ok = !writeFailed;
		try {
			if (recordWriter != null)
				recordWriter.close();
			if (ok) {
				try (OutputStream out = new java.io.BufferedOutputStream(new FileOutputStream(target))) {
					StringBuilder h = new StringBuilder();
					h.append(MAGIC).append("\t1\t").append(escape(producer)).append('\n');
					h.append("UEL\t").append(uels.size()).append('\n');
					for (String u : uels)
						h.append(escape(u)).append('\n');
					h.append("TEXT\t").append(texts.size()).append('\n');
					for (String t : texts)
						h.append(escape(t)).append('\n');
					h.append("ACRONYM\t").append(acronyms.size()).append('\n');
					for (String[] a : acronyms)
						h.append(escape(a[0])).append('\t').append(escape(a[1])).append('\t').append(a[2]).append('\n');
					h.append("SYMBOL\t").append(symbols.size()).append('\n');
					for (Symbol s : symbols)
						h.append(escape(s.name)).append('\t').append(s.dim).append('\t').append(s.type).append('\t')
								.append(s.userInfo).append('\t').append(s.recCount).append('\t').append(s.valCount)
								.append('\t').append(s.offset).append('\t').append(escape(s.explText)).append('\n');
					h.append("DATA\n");
					out.write(h.toString().getBytes(StandardCharsets.UTF_8));
					try (InputStream in = new FileInputStream(recordFile)) {
						byte[] buf = new byte[65536];
						int n;
						while ((n = in.read(buf)) > 0)
							out.write(buf, 0, n);
					}
				}
			}
		} catch (IOException e) {
			ok = false;
		}
		if (recordFile != null)
			recordFile.delete();
		recordWriter = null;
		recordFile = null;
		writeFailed = true;
		return ok;
	}

	private static int count(String line, String tag) throws IOException {
		String[] f = split(line);
		if (f.length != 2 || !f[0].equals(tag))
			throw new IOException(tag + " line expected");
		return Integer.parseInt(f[1]);
	}

	private static String[] split(String line) throws IOException {
		if (line == null)
			throw new IOException("unexpected end of file");
		return line.split("\t", -1);
	}

	/** Reads a line ended by \n as UTF-8 and adds its byte length to pos[0]; null at the end. */
	private static String readLine(InputStream in, long[] pos) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream(80);
		int b;
		while ((b = in.read()) != -1) {
			pos[0]++;
			if (b == '\n')
				return new String(buf.toByteArray(), StandardCharsets.UTF_8);
			buf.write(b);
		}
		if (buf.size() == 0)
			return null;
		return new String(buf.toByteArray(), StandardCharsets.UTF_8);
	}

	private static String escape(String s) {
		if (s == null)
			return "";
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			if (c == '\\')
				sb.append("\\\\");
			else if (c == '\t')
				sb.append("\\t");
			else if (c == '\n')
				sb.append("\\n");
			else if (c == '\r')
				sb.append("\\r");
			else
				sb.append(c);
		}
		return sb.toString();
	}

	private static String unescape(String s) {
		if (s.indexOf('\\') == -1)
			return s;
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < s.length()) {
				char n = s.charAt(++i);
				sb.append(n == 't' ? '\t' : n == 'n' ? '\n' : n == 'r' ? '\r' : n);
			} else
				sb.append(c);
		}
		return sb.toString();
	}
}
