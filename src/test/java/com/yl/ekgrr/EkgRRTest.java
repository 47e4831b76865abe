/*
 * Checks EkgRR by feeding it synthetic ECG from SyntheticEcg and reading results through static
 * getters and fields such as rrBuf, ekgBuf and the breath flags. Because those are static, each
 * test builds a new EkgRR before reading, and the assertions rely on each new instance starting
 * again from an empty count. The cases cover the calibration countdown, how R, Q and S marks and
 * intervals are stored, loss of signal, outliers, the raw recording window, the measurement and
 * band results, the emotion map, breath detection and the breath guide.
 */
package com.yl.ekgrr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;

public class EkgRRTest {
	/**
	 * Index before which the breath test takes no readings; 3472 samples is about 6.8 s at 512
	 * samples/s.
	 */
	private static final int CAL_SAMPLES = 3472;

	@Before
	public void resetBreathGuide() {
		// The breath guide settings are static, and one test changes them partway through, so each
		// test starts again from inhale 4 s, inhale hold 1 s, exhale 3 s and exhale hold 1 s.
		EkgRR.initBreathParam(4, 1, 3, 1);
	}

	/**
	 * Builds an EkgRR of the given length and pushes every sample through the live path; most
	 * callers ignore the return value and read the static state instead.
	 */
	private static EkgRR feed(int seconds, int[] samples) {
		EkgRR ekgRR = new EkgRR(seconds);
		for (int v : samples) {
			ekgRR.an_inputECGData(v);
		}
		return ekgRR;
	}

	/** The stored intervals: rrBuf without the Q (1) and S (2) marks. */
	private static List<Integer> intervals() {
		// Entries of 0 are dropped too. The -1 first-R entry, negated long gaps and the mark 3 are
		// kept, so callers must allow for them.
		List<Integer> rr = new ArrayList<>();
		for (int i = 0; i < EkgRR.getECGDataCount(); i++) {
			if (EkgRR.rrBuf[i] != 0 && EkgRR.rrBuf[i] != 1 && EkgRR.rrBuf[i] != 2) {
				rr.add(EkgRR.rrBuf[i]);
			}
		}
		return rr;
	}

	private static int[] flat(int seconds) {
		// The level equals the SyntheticEcg baseline of 100, with no peaks anywhere.
		int[] samples = new int[seconds * 512];
		Arrays.fill(samples, 100);
		return samples;
	}

	@Test
	public void liveMeasurementCalibratesThenStoresIntervals() {
		// 800 ms between beats is 75 beats/min over 20 s.
		int[] samples = SyntheticEcg.make(20, 800);
		EkgRR ekgRR = new EkgRR(20);
		List<Integer> countdown = new ArrayList<>();
		int inProgressAt = -1;
		boolean ratePublished = false;
		for (int k = 0; k < samples.length; k++) {
			ekgRR.an_inputECGData(samples[k]);
			int status = EkgRR.getECGstatus();
			if (status == EkgRR.STATUS_COUNTING_DOWN && !countdown.contains(EkgRR.getCalCountDownSec())) {
				countdown.add(EkgRR.getCalCountDownSec());
			}
			if (status == EkgRR.STATUS_IN_PROGRESS && inProgressAt < 0) {
				inProgressAt = k;
			}
			if (!ratePublished && EkgRR.hf_GetInstantHeartBeat() != 0) {
				ratePublished = true;
				// Entry 0 is the -1 of the first R, so four real intervals are stored when the
				// rate first becomes nonzero.
				assertEquals("the rate appears with the fourth interval", 4, intervals().size() - 1);
			}
		}
		assertEquals(Arrays.asList(5, 4, 3, 2, 1, 0), countdown);
		assertEquals(EkgRR.STATUS_IN_PROGRESS, EkgRR.getECGstatus());
		// Counting includes sample inProgressAt itself, so storage starts on the very sample where
		// the status changes.
		assertEquals(samples.length - inProgressAt, EkgRR.getECGDataCount());
		List<Integer> rr = intervals();
		assertEquals("the first R has no interval", -1, (int) rr.get(0));
		assertTrue(rr.size() > 15);
		for (int v : rr.subList(1, rr.size())) {
			// Intervals for an 800 ms spacing may land anywhere from 796 to 802, because beat
			// positions are rounded to samples.
			assertTrue("interval " + v, v >= 796 && v <= 802);
		}
		// 60000 / 800 = 75.
		assertEquals(75, EkgRR.hf_GetInstantHeartBeat());

		// A short buffer at 100 beats/min: calibration finds more peaks than its list holds.
		feed(10, SyntheticEcg.make(10, 600));
		assertEquals(EkgRR.STATUS_IN_PROGRESS, EkgRR.getECGstatus());

		// Downward complexes: every beat is kept and S lies on the S wave, 16 samples after R.
		int[] inverted = SyntheticEcg.make(20, 855);
		for (int k = 0; k < inverted.length; k++) {
			// Mirroring around 200 flips every wave about the baseline of 100, so R points down.
			inverted[k] = 200 - inverted[k];
		}
		feed(20, inverted);
		assertEquals(15, intervals().size());
		for (int i = 0, r = 0; i < EkgRR.getECGDataCount(); i++) {
			// r holds the index of the last interval entry, taken as the R position; the synthetic
			// S wave lies 0.03 s after R, about 15 samples.
			if (EkgRR.rrBuf[i] == 2) {
				assertTrue("S " + (i - r) + " samples after R", i - r <= 16);
			} else if (EkgRR.rrBuf[i] != 0 && EkgRR.rrBuf[i] != 1) {
				r = i;
			}
		}
	}

	@Test
	public void flatOrNoisySignalNeverCalibrates() {
		Random random = new Random(1);
		int[] noise = new int[10 * 512];
		for (int k = 0; k < noise.length; k++) {
			// The values range from 70 to 130; the fixed seed makes the noise the same on every
			// run.
			noise[k] = 100 + random.nextInt(61) - 30;
		}
		for (int[] samples : new int[][] { flat(10), noise }) {
			feed(10, samples);
			assertEquals(EkgRR.STATUS_CLIBRATING, EkgRR.getECGstatus());
			assertEquals(0, EkgRR.getECGDataCount());
		}
	}

	@Test
	public void lostSignalReturnsToCalibration() {
		int[] ecg = SyntheticEcg.make(20, 800);
		// copyOf pads with zeros, and the fill below replaces them with 6 s of flat baseline.
		int[] samples = Arrays.copyOf(ecg, 26 * 512);
		Arrays.fill(samples, ecg.length, samples.length, 100);
		EkgRR ekgRR = new EkgRR(26);
		List<Integer> statuses = new ArrayList<>();
		int countAtRecalibration = -1;
		for (int k = 0; k < samples.length; k++) {
			ekgRR.an_inputECGData(samples[k]);
			int status = EkgRR.getECGstatus();
			// Only statuses seen after the ECG ends are recorded, each the first time it appears.
			if (k >= ecg.length && !statuses.contains(status)) {
				statuses.add(status);
			}
			if (countAtRecalibration < 0 && status == EkgRR.STATUS_CLIBRATING) {
				countAtRecalibration = EkgRR.getECGDataCount();
			}
		}
		assertEquals(Arrays.asList(EkgRR.STATUS_IN_PROGRESS, EkgRR.STATUS_SIGNAL_UNSTABLE, EkgRR.STATUS_CLIBRATING),
				statuses);
		// The count read when calibration resumes must not grow afterwards.
		assertEquals("nothing is stored once calibrating again", countAtRecalibration, EkgRR.getECGDataCount());
	}

	@Test
	public void longGapIsStoredNegatedAndOutliersAreLeftOut() {
		// Beat 14 is followed by a 1600 ms gap, twice the normal spacing.
		feed(30, SyntheticEcg.make(30, i -> i == 14 ? 1600 : 800, i -> 60));
		EkgRR.doMeasureResult(true, 30, 30, false);
		List<Integer> rr = intervals();
		// Exactly one entry is below -1500, the negated 1600 ms gap; the BPM staying at 75 shows
		// the gap is not averaged in.
		assertEquals(1, rr.stream().filter(v -> v < -1500).count());
		assertTrue(rr.stream().allMatch(v -> v == -1 || v < -1500 || (v >= 796 && v <= 802)));
		assertEquals(75, EkgRR.getResult_BPM());
		assertEquals(75, EkgRR.hf_GetInstantHeartBeat());

		// Every tenth interval is 1000 ms: stored, but outside mean ± 160 ms.
		feed(30, SyntheticEcg.make(30, i -> i % 10 == 9 ? 1000 : 800, i -> 60));
		EkgRR.doMeasureResult(true, 30, 30, false);
		assertTrue(intervals().contains(1000));
		assertEquals(75, EkgRR.getResult_BPM());
		// The 1000 ms entries are outside the SDNN too, since with them included the spread would
		// be far above 2.
		assertTrue(EkgRR.getResult_SDNN() <= 2);
	}

	@Test
	public void beatTooSoonAfterTheLastIsDroppedUnlessLarger() {
		// Beat 21 comes 300 ms after beat 20, and beat 22 is back on time.
		feed(30, SyntheticEcg.make(30, i -> i == 20 ? 300 : i == 21 ? 500 : 800, i -> i == 21 ? 40 : 60));
		// With beat 21 lower than beat 20 (40 against 60), the early beat is dropped and every
		// stored interval stays near 800.
		assertTrue(intervals().stream().allMatch(v -> v == -1 || (v >= 796 && v <= 802)));

		// Beat 21 is now higher (65), so it replaces beat 20.
		feed(30, SyntheticEcg.make(30, i -> i == 20 ? 300 : i == 21 ? 500 : 800, i -> i == 21 ? 65 : 60));
		List<Integer> rr = intervals();
		assertTrue("the replaced R is marked 3", rr.contains(3));
		// Beat 19 to beat 21 is 800 + 300 = 1100 ms, stored as 1099.
		assertTrue("measured from the R before the replaced one", rr.contains(1099));
	}

	@Test
	public void rawRecordingMovesTheDrawWindowAndStopsWhenFull() {
		// Six seconds give room for 3072 samples.
		EkgRR ekgRR = new EkgRR(6);
		for (int v = 0; v < 2560; v++) {
			// Each value equals its index, so ekgBuf contents can be checked by position.
			ekgRR.an_InputRawEkgOnly(v);
		}
		assertArrayEquals(new int[] { 0, 0, 2559 }, new int[] { EkgRR.eiD, EkgRR.eiS, EkgRR.eiE });
		ekgRR.an_InputRawEkgOnly(2560);
		// The 2561st sample is the first past 5 s, and it moves all three window indices.
		assertArrayEquals(new int[] { 1, 2560, 2560 }, new int[] { EkgRR.eiD, EkgRR.eiS, EkgRR.eiE });
		for (int v = 2561; v < 4000; v++) {
			ekgRR.an_InputRawEkgOnly(v);
		}
		// Recording stops at 3072 samples: the last one kept is 3071, and later ones are not
		// stored.
		assertEquals(3072, EkgRR.getECGDataCount());
		assertEquals(3071, EkgRR.ekgBuf[3071]);
		assertEquals(3071, EkgRR.eiE);
	}

	@Test
	public void measurementResultFollowsTheIntervals() {
		// Alternating 740 and 860 ms averages 800 ms, which is 75 beats/min, and each interval is
		// 60 ms from that mean, so SDNN is 60.
		feed(70, SyntheticEcg.make(70, i -> i % 2 == 0 ? 740 : 860, i -> 60));
		EkgRR.doMeasureResult(true, 30, 70, false);
		assertEquals(75, EkgRR.getResult_BPM());
		assertEquals(60, EkgRR.getResult_SDNN());
		assertEquals(25, EkgRR.getResult_ANS_Age());
		// Heart-rate score 58 at 75 bpm, SDNN score 80 against the lines for age 30.
		assertEquals(69, EkgRR.getResult_Agility());
		// Over 70 the fixed lines apply: SDNN 60 is past good, so 70 - 10 - 0.25 * 1.09 * 47.
		EkgRR.doMeasureResult(true, 80, 70, false);
		assertEquals(47, EkgRR.getResult_ANS_Age());

		// A flat signal never calibrates, so every result stays 0.
		feed(10, flat(10));
		EkgRR.doMeasureResult(true, 30, 10, false);
		assertEquals(0, EkgRR.getResult_BPM());
		assertEquals(0, EkgRR.getResult_SDNN());
		assertEquals(0, EkgRR.getResult_VLF() + EkgRR.getResult_LF() + EkgRR.getResult_HF(), 0);
	}

	@Test
	public void bandPowersFollowTheModulationFrequency() {
		for (double hz : new double[] { 0.25, 0.1 }) {
			// i * 0.8 is the time of beat i in seconds, so the intervals swing by ±40 ms at hz.
			feed(70, SyntheticEcg.make(70, i -> (int) (800 + 40 * Math.sin(2 * Math.PI * hz * i * 0.8)), i -> 60));
			EkgRR.doMeasureResult(true, 30, 70, false);
			float lf = EkgRR.getResult_LF();
			float hf = EkgRR.getResult_HF();
			// 0.25 Hz must put at least ten times more power in HF than in LF, and 0.1 Hz must do
			// the reverse.
			assertTrue(hz + " Hz: LF " + lf + ", HF " + hf, hz > 0.15 ? hf > 10 * lf : lf > 10 * hf);
			assertTrue(EkgRR.getResult_VLF() > 0);
		}
	}

	@Test
	public void coachingAnalysesTheLast180Seconds() {
		// 0.1 Hz for the first 80 s, then 0.25 Hz.
		feed(260, SyntheticEcg.make(260,
				i -> (int) (800 + 40 * Math.sin(2 * Math.PI * (i < 100 ? 0.1 : 0.25) * i * 0.8)), i -> 60));
		// Without the coaching flag, the 60 s analysed come from the 0.1 Hz part, so LF wins.
		EkgRR.doMeasureResult(true, 30, 60, false);
		assertTrue(EkgRR.getResult_LF() > 10 * EkgRR.getResult_HF());
		EkgRR.doMeasureResult(true, 30, 60, true);
		assertTrue(EkgRR.getResult_HF() > 10 * EkgRR.getResult_LF());
	}

	@Test
	public void emotionMapAlignsClampsAndClassifies() {
		// Zero power aligns to 0 rather than to a logarithm of zero.
		assertEquals(0, EkgRR.getAlignLF(0, true, 40), 0);
		assertEquals(0, EkgRR.getAlignHF(0, false, 40), 0);
		float power = (float) Math.exp(6);
		// exp(6) makes the natural log 6, from which each line, set by sex and falling with age,
		// is subtracted.
		assertEquals(6 - (6.92 - 0.038 * 40), EkgRR.getAlignLF(power, true, 40), 1e-4);
		assertEquals(6 - (7.22 - 0.045 * 40), EkgRR.getAlignLF(power, false, 40), 1e-4);
		assertEquals(6 - (5.25 - 0.022 * 40), EkgRR.getAlignHF(power, true, 40), 1e-4);
		assertEquals(6 - (6.32 - 0.037 * 40), EkgRR.getAlignHF(power, false, 40), 1e-4);

		// In a 440 width, X rises with the value and Y falls with it; large values on either axis
		// stop at 420.
		assertEquals(420, EkgRR.getEmotionMap_X(7, 440), 1e-3);
		assertEquals(180, EkgRR.getEmotionMap_X(-1, 440), 1e-3);
		assertEquals(180, EkgRR.getEmotionMap_Y(1, 440), 1e-3);
		assertEquals(420, EkgRR.getEmotionMap_Y(-9, 440), 1e-3);

		// Both axes at 0.9 still count as balanced, near the centre.
		assertEquals(EkgRR.EMOSTATUS_BALANCED, EkgRR.getEmotionStatus(0.9f, 0.9f));
		assertEquals(EkgRR.EMOSTATUS_EXCITABLE, EkgRR.getEmotionStatus(1, 1));
		assertEquals(EkgRR.EMOSTATUS_PASSIVE, EkgRR.getEmotionStatus(-1, 1));
		assertEquals(EkgRR.EMOSTATUS_PESSIMISTIC, EkgRR.getEmotionStatus(-1, -1));
		assertEquals(EkgRR.EMOSTATUS_ANXIOUS, EkgRR.getEmotionStatus(1, -1));
		// LF 3 with HF 0 lies far from the centre but exactly on an axis, and it is still classed
		// as balanced.
		assertEquals("on an axis outside the circle", EkgRR.EMOSTATUS_BALANCED, EkgRR.getEmotionStatus(3, 0));
	}

	/** R amplitude falls by 8 over beats 1 to 5 of every 10 (inhale) and rises over the rest. */
	private static int[] breathingEcg(int seconds) {
		// Ten beats at 800 ms make an 8 s breathing cycle, the period used for the phase in the
		// breath test.
		return SyntheticEcg.make(seconds, i -> 800, i -> 40 + 8 * Math.abs(5 - i % 10));
	}

	@Test
	public void breathFollowsTheQRAmplitude() {
		int[] samples = breathingEcg(30);
		EkgRR ekgRR = new EkgRR(30);
		// A new EkgRR starts its QR amplitude average at 1.
		assertEquals(1, EkgRR.getQRAmplitudeAvg(), 0);
		float prev = 0;
		float max = 0;
		boolean exhaled = false;
		for (int k = 0; k < samples.length; k++) {
			ekgRR.an_inputECGData(samples[k]);
			// 51 samples is about 0.1 s, so the breath value is read roughly ten times a second
			// once past CAL_SAMPLES.
			if (k % 51 != 0 || k < CAL_SAMPLES) {
				continue;
			}
			float breath = EkgRR.edr_getBreathWithCallbackTime(0.1f, 4, 4);
			// The first beat comes at 0.3 s, so this is the time within the current 8 s cycle.
			double phase = (k / 512.0 - 0.3) % 8.0;
			if (breath > 0) {
				assertTrue("inhale at cycle time " + phase, phase > 0.8 && phase < 4.9);
				assertTrue(prev <= 0 || breath >= prev);
			}
			if (breath < 0) {
				exhaled = true;
				assertTrue("exhale at cycle time " + phase, phase > 4.8 || phase < 0.8);
				// The first negative value after a positive one must be smaller in size than that
				// positive value; after that, the values keep falling.
				assertTrue(prev > 0 ? -breath < prev : breath > prev);
			}
			max = Math.max(max, breath);
			prev = breath;
		}
		// The largest inhale value reaches exactly 1.
		assertEquals(1, max, 1e-5);
		assertTrue(exhaled);
		assertTrue(EkgRR.getQRAmplitudeAvg() > 40);
	}

	@Test
	public void breathGuideCyclesThroughItsPhases() {
		new EkgRR(1);
		// Exhale hold 1 s, inhale 4 s, inhale hold 1 s, exhale 3 s, in 0.1 s ticks.
		int[] expected = new int[90];
		Arrays.fill(expected, 9, 49, EkgRR.BREATH_STATUS_INHALE);
		Arrays.fill(expected, 49, 59, EkgRR.BREATH_STATUS_INHALEHOLD);
		Arrays.fill(expected, 59, 89, EkgRR.BREATH_STATUS_EXHALE);
		int[] statuses = new int[90];
		for (int tick = 0; tick < 90; tick++) {
			EkgRR.doBreathGuiding(0.1f);
			statuses[tick] = EkgRR.getBreathStatus();
			assertEquals("finished only after the exhale", tick == 89, EkgRR.isBreathCycleFinished);
			if (tick == 29) {
				// Tick 29 is 20 ticks after the inhale starts at tick 9, so the phase time reads
				// 2.0 s.
				assertEquals(2.0f, EkgRR.getBreathStatusTime(), 1e-4);
			}
		}
		assertArrayEquals(expected, statuses);
		// No ECG is fed in this test, so nothing sets the hit flag.
		assertFalse("no inhale was detected", EkgRR.isBreathHit);
	}

	@Test
	public void inhaleScorerPassesWhenTheInhaleFillsThePhase() {
		// The guide starts 1 s before its inhale phase: at 15.9 s that phase meets the detected
		// inhale from about 17.2 to 21.1 s; at 19.9 s it meets the exhale after it.
		for (double start : new double[] { 15.9, 19.9 }) {
			int[] samples = breathingEcg(26);
			EkgRR ekgRR = new EkgRR(26);
			int first = (int) (start * 512);
			for (int k = 0; k < samples.length; k++) {
				ekgRR.an_inputECGData(samples[k]);
				if (k == first) {
					// Restarts the guide at the chosen time, with the same settings the @Before
					// method uses.
					EkgRR.initBreathParam(4, 1, 3, 1);
				}
				// Guide ticks come every 51 samples, about 0.1 s apart, to match the tick length
				// passed in.
				if (k > first && (k - first) % 51 == 0) {
					EkgRR.doBreathGuiding(0.1f);
				}
			}
			// Only the 15.9 s start lines the guide's inhale up with a detected inhale, so both
			// flags hold only there.
			assertEquals(start < 17, EkgRR.isBreathHit);
			assertEquals(start < 17, EkgRR.isCoachingInhalePass);
		}
	}

	@Test
	public void resetClearsResultsCountAndBuffers() {
		feed(20, SyntheticEcg.make(20, 800));
		EkgRR.doMeasureResult(true, 30, 20, false);
		assertEquals(75, EkgRR.getResult_BPM());
		EkgRR.an_ResetEkgResults();
		// Both resets are needed: the first clears the results, the second clears the count and
		// the buffers.
		EkgRR.an_ResetEkgBuf();
		assertEquals(0, EkgRR.getResult_BPM() + EkgRR.getResult_SDNN() + EkgRR.getResult_ANS_Age()
				+ EkgRR.getResult_Agility() + EkgRR.hf_GetInstantHeartBeat() + EkgRR.getECGstatus()
				+ EkgRR.getECGDataCount());
		assertEquals(0, EkgRR.getResult_VLF() + EkgRR.getResult_LF() + EkgRR.getResult_HF(), 0);
		// The QR amplitude average goes back to its starting value of 1, not to 0.
		assertEquals(1, EkgRR.getQRAmplitudeAvg(), 0);
		assertTrue(Arrays.stream(EkgRR.ekgBuf).allMatch(v -> v == 0));
		assertTrue(Arrays.stream(EkgRR.rrBuf).allMatch(v -> v == 0));
	}
}
