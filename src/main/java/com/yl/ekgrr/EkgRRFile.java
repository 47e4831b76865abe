/*
 * Reads a text file of ECG samples, feeds each one to a new EkgRR sized to the whole seconds they
 * cover, then runs the measurement over that span. Results are read back through EkgRR's static
 * getters. LF and HF are aligned for the given sex and age, and that aligned pair picks the
 * emotion label.
 */
package com.yl.ekgrr;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * Example: measures a text file of ECG samples, one integer a line at 512 samples/s.
 * Arguments: the file, the sex (M or F) and the age.
 */
public class EkgRRFile {
	/**
	 * Indexed by the value getEmotionStatus returns, so this order must follow that method's
	 * status numbering.
	 */
	private static final String[] EMOTIONS = {"Balanced", "Excitable", "Passive", "Pessimistic", "Anxious"};

	public static void main(String[] args) throws IOException {
		List<String> lines = Files.readAllLines(Paths.get(args[0]));
		// Any value other than M, in either case, counts as female.
		boolean isMale = args[1].equalsIgnoreCase("M");
		int age = Integer.parseInt(args[2]);

		// Blank lines are skipped after trimming; any other non-integer line ends the run with
		// NumberFormatException.
		int[] samples = lines.stream().map(String::trim).filter(s -> !s.isEmpty()).mapToInt(Integer::parseInt).toArray();
		// Integer division drops a partial second: 10,300 samples give 20 s, since 20 × 512 =
		// 10,240.
		int seconds = samples.length / EkgRR.BT_RESOLUTION;
		EkgRR ekgRR = new EkgRR(seconds);
		for (int v : samples) {
			ekgRR.an_inputECGData(v);
		}
		// The last flag is false here; in the tests, true restricts the band analysis to the last
		// 180 s.
		EkgRR.doMeasureResult(isMale, age, seconds, false);

		float alignLF = EkgRR.getAlignLF(EkgRR.getResult_LF(), isMale, age);
		float alignHF = EkgRR.getAlignHF(EkgRR.getResult_HF(), isMale, age);
		System.out.println("Status   : " + EkgRR.getECGstatus());
		System.out.println("Samples  : " + EkgRR.getECGDataCount());
		System.out.println("BPM      : " + EkgRR.getResult_BPM());
		System.out.println("SDNN     : " + EkgRR.getResult_SDNN());
		System.out.println("ANS age  : " + EkgRR.getResult_ANS_Age());
		System.out.println("Agility  : " + EkgRR.getResult_Agility());
		System.out.println("VLF      : " + EkgRR.getResult_VLF());
		System.out.println("LF       : " + EkgRR.getResult_LF());
		System.out.println("HF       : " + EkgRR.getResult_HF());
		System.out.println("Align LF : " + alignLF);
		System.out.println("Align HF : " + alignHF);
		System.out.println("Emotion  : " + EMOTIONS[EkgRR.getEmotionStatus(alignLF, alignHF)]);
	}
}
