/*
 * Scans the Jacobian parameter A of a GDX file for infinite or NaN entries and prints each one
 * with its variable and equation text. It also writes them to a second GDX file as the
 * two-dimensional parameter p_irrJac, indexed by those texts. main stores both file names in
 * static fields and then constructs the object, and the constructor does all the work, so the
 * fields must be set first.
 */
package de.brisavia.gamstrac1;

import com.gams.api.gdx;

import de.brisavia.gdxio.GdxFile;
import de.brisavia.gdxio.GdxParam;
import de.brisavia.utils.AgpHashTable;

import java.util.ArrayList;

public class CheckJacobian {

	private gdx gdxio = null;
	private String ele[] = new String[20];
	private double vals[] = new double[10];

	private AgpHashTable jacobianAfterHT;
	/**
	 * Set by main before the constructor reads it.
	 */
	private static String gdxFileAfterName;

	private static String gdxOutputName;

	public CheckJacobian() {
		String msg[] = new String[1];
		gdxio = new gdx();
		gdxio.CreateD(".", msg);

		GdxFile gdxFileAfter = new GdxFile(gdxFileAfterName, null, gdxio);

		GdxParam gdxJacobianAfter = new GdxParam("A", gdxFileAfter);

		jacobianAfterHT = gdxJacobianAfter.getAgpHashTable();

		long firstDimJacobian = gdxJacobianAfter.getDimSize()[0];

		ArrayList<String> varNames = gdxFileAfter.getSetTexts("j");
		ArrayList<String> equNames = gdxFileAfter.getSetTexts("i");

		int rcc[] = new int[1];
		// On failure nothing is written and the constructor returns before scanning.
		if (gdxio.OpenWriteEx(gdxOutputName, "mySelf", 1, rcc) == 0) {
			System.out.println("error on OpenWrite " + rcc[0]);
			return;
		}

		if (gdxio.DataWriteStrStart("p_irrJac", "Irregular Jacobian values", 2, 1, 0) == 0)
			System.out.println("error on OpenWriteStrStart ");

		int maxErr = 0;

		// Slots whose key is -1 are empty and are skipped.
		for (int pos = 0; pos < jacobianAfterHT.getLength(); pos++) {
			if (jacobianAfterHT.getKeyByPos(pos) == -1)
				continue;

			long index = jacobianAfterHT.getKeyByPos(pos);
			Float val = jacobianAfterHT.getValueByPos(pos);

			// With a first dimension of 50, key 123 gives equation 23 and variable 2, which are
			// looked up in the i and j set texts.
			if (Float.isInfinite(val) || Float.isNaN(val)) {
				// the key encodes equation + variable * (size of first dimension)
				int iEqu = (int) (index % firstDimJacobian);
				int iVar = (int) (index / firstDimJacobian);

				if (maxErr == 0)
					System.out.println("Irregular Jacobian entries: " + iEqu + " " + iVar);

				System.out.println("  " + val + " " + varNames.get(iVar) + " " + equNames.get(iEqu));
				maxErr++;
				vals[0] = val;
				// Only the first two label slots are used, matching dimension 2 declared at the
				// write start; each text is wrapped in quotes.
				ele[0] = "\"" + varNames.get(iVar) + "\"";
				ele[1] = "\"" + equNames.get(iEqu) + "\"";
				if (gdxio.DataWriteStr(ele, vals) == 0) {
					System.out.println("error on OpenWriteStr " + val);
				}
			}
		}
		if (maxErr >= 100)
			System.out.println("Only the first " + maxErr + " irregular Jacobian entries are reported.");
		else
			System.out.println(maxErr + " irregular Jacobian entries found.");

		// Ends the symbol begun by DataWriteStrStart before the file is closed.
		gdxio.DataWriteDone();
		gdxio.Close();
	}

	/**
	 * With fewer than two arguments nothing happens.
	 */
	public static void main(String[] args) {
		if (args.length > 1) {
			gdxFileAfterName = args[0];
			gdxOutputName = args[1];
			new CheckJacobian();
		}
	}

}
