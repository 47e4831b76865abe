package com.yl.ekgrr;

import com.fihtdc.smartbracelet.util.LogApp;

import edu.emory.mathcs.jtransforms.fft.FloatFFT_1D;

/**
 * All results, rrBuf, ekgBuf and the breathing state are static, so the static getters and
 * doMeasureResult read the shared state that instances write into.
 */
public class EkgRR {
	private static final String TAG = "EkgRR";
	public static final String VERSION = "1.22";
	
	public static final int BT_RESOLUTION = 512;    
    public static boolean isECGStarted   = false;
    public static boolean isMeasuring    = false;
    public static boolean isCoaching 	 = false;
    /**
     * Seconds per drawing window: the draw index eiD steps every 512 * 5 = 2560 stored samples,
     * and eiS is set to the first sample of the current window.
     */
    public static int ECG_DRAW_WINDOW_SIZE = 5;
    	
    /**
     * Values of ECGstatus, set per sample by an_inputECGData and read through getECGstatus.
     */
    public static final int STATUS_NONE = 0;
    public static final int STATUS_SIGNAL_UNSTABLE  = 1;
    public static final int STATUS_CLIBRATING       = 2;
    public static final int STATUS_COUNTING_DOWN    = 3;
    public static final int STATUS_IN_PROGRESS      = 4;
    private static int ECGstatus  = 0;
    /**
     * Whole seconds left in the calibration countdown, from 5 down to 0, recomputed from
     * cal_stable_count on each stable calibration sample.
     */
    private static int cal_countdown_sec;
    
    /**
     * Seconds of stable signal needed before calibration ends, that is 6 * 512 = 3072 stable
     * samples.
     */
    private static final int CAL_TIME          = 6;     		 // Calibration time
    private static final int MINSCORE_OF_APLUS = 90;		 // QRS complex rating
    private static final int MINSCORE_OF_A     = 75;
    private static final int MINSCORE_OF_BPLUS = 60;
    private static final int MINSCORE_OF_B     = 45;
    private static final int MINSCORE_OF_CPLUS = 30;
    private static final int MINSCORE_OF_C     = 15;
    
    /**
     * Codes returned by getEmotionStatus for the quadrant of the aligned LF/HF point.
     */
    public static final int EMOSTATUS_BALANCED     = 0;
    public static final int EMOSTATUS_EXCITABLE    = 1;
    public static final int EMOSTATUS_PASSIVE      = 2;
    public static final int EMOSTATUS_PESSIMISTIC  = 3;
    public static final int EMOSTATUS_ANXIOUS      = 4;
    /**
     * The map spans this many units while aligned values are clamped to plus or minus 5, so the
     * point stays inside 10/11 of the width; with a width of 1100, an aligned LF of 5 maps to 550
     * + 5 * 100 = 1050.
     */
    private static final float EMAP_RANGE 		   = 11f;
    /**
     * Points closer than this to the origin of the aligned LF/HF plane count as balanced whatever
     * their quadrant.
     */
    private static final float EMAP_COHERENCE_RADIUS = 1.4f;
        
    /**
     * Results of the last doMeasureResult call, zeroed by an_ResetEkgResults.
     */
    private static int result_BPM = 0;
    private static int result_SDNN = 0;
    private static int result_ANS_Age = 0;
    private static int result_Agility = 0;
    /**
     * Band powers from hf_FFT as trapezoid sums over FFT bins; all three are 0 when too few
     * intervals exist.
     */
    private static float hf_VLF = 0;
    private static float hf_LF  = 0;
    private static float hf_HF  = 0;
    
    private static final int SAMPLES_PER_SECOND = 512;
    
    /**
     * Base number of consecutive steep samples needed to confirm a complex while measuring; case 1
     * of an_InputEkg shifts it by QRA_dMean, giving 7 below 10, 5 below 15, 3 below 25 and 2
     * otherwise.
     */
    private static final int SLOPE_CONTI_THRESH_INIT = 4;
    private static final int BASELINE_UPDATE_THRESH  = 8;   
    /**
     * Two consecutive steep samples against the complex's direction while searching for S mark a
     * second complex that starts at the current R during calibration.
     */
    private static final int ADJ_CONTI_SLOPE_MIN = 2;
    /**
     * Sizes the Q, R, S and interval lists at duration * 10 entries, room for up to 10 beats per
     * second of recording.
     */
    private static final int PEAKS_PER_SECOND = 10;         
    private static final float SLOPE_THRESH_FACTOR_A = 0.65f;
    /**
     * Share kept by the running means and deltas: each update is 0.8 * old + 0.2 * new, so a mean
     * of 40 moves to 42 after a value of 50.
     */
    private static final float EWMA_KEEP_WEIGHT = 0.8f;
    /**
     * Score weights: each metric scores at most 10 times its weight, so a perfect complex scores 7
     * + 7 + 10 + 6 = 30 against ACCEPT_SCORE of 19.5.
     */
    private static final float QRA_SCORE_WEIGHT = 0.7f;
    private static final float RSA_SCORE_WEIGHT = 0.7f;
    private static final float QSW_SCORE_WEIGHT = 1;
    private static final float RRI_SCORE_WEIGHT = 0.6f;
    /**
     * Timing limits in samples: 51 samples is about 100 ms from Q to R and 61 samples about 119 ms
     * from R to S; Q is searched at most 40 samples back, and S no earlier than 6 samples after R.
     */
    private static final int Q_TO_R_MAX         = 51;
    private static final int R_TO_S_MAX         = 61;
    private static final int R_TO_S_MIN			= 5;
    private static final int Q_SEARCH_LIMIT     = 40;
    private static final int S_SEARCH_START     = 5;
    /**
     * Scores return fixed defaults until window_count exceeds this, that is until two stable beats
     * have shaped the statistics; the QRA, RSA, QSW and RRI defaults 4.55, 4.55, 6.5 and 3.9 add
     * up to the 19.5 of ACCEPT_SCORE.
     */
    private static final int MIN_WINDOW_COUNT       = 1;
    private static final int MIN_WINDOW_FOR_STATS   = 2;
    /**
     * Floors for the deltas, keeping the divisor in the score formulas at least 2 for amplitudes,
     * 4 ms for widths and 15 ms for intervals; QRA and RSA share the amplitude floor.
     */
    private static final int MIN_QRA_DELTA = 2;
    private static final int MIN_QSW_DELTA = 4;
    private static final int MIN_RRI_DELTA = 15;  
    /**
     * Calibration records whose QS width, stored in milliseconds, is below this are left out of
     * the top list.
     */
    private static final int MIN_QSW_SAMPLES= 30;
    /**
     * RRI_min, below which a new R counts as too close, is held between 360 and 600 ms; RRI_max,
     * beyond which an interval is treated as a gap, between 1000 and 1500 ms. 360 is also the cut
     * below which rrBuf values are ignored as markers.
     */
    private static final int RRI_MIN_CLAMP_MAX = 600;
    private static final int RRI_MIN_CLAMP_MIN = 360;
    private static final int RRI_MAX_CLAMP_MAX = 1500;
    private static final int RRI_MAX_CLAMP_MIN = 1000;
    private static final float HALF = 0.5f;
          
    /**
     * Capacity in samples of every per-sample buffer: duration * 512.
     */
    private int max_rcnt = 0;
    /**
     * Draw-window bookkeeping for callers: eiD is the window index (-1 before the first sample),
     * eiS the first sample index of that window and eiE the newest stored sample.
     */
    public static int eiD = 0;	
    public static int eiS = 0;	
    public static int eiE = 0;
    /**
     * Index of the newest sample in ekgBuf, -1 when empty; both an_InputRawEkgOnly and an_InputEkg
     * advance it and stop storing once it reaches max_rcnt - 1.
     */
    public static int eRR_ei;
    public  static int[]   ekgBuf;
    /**
     * Moves in step with eRR_ei and bounds the scans of rrBuf in the result methods.
     */
    public  static int eRR_ri;
    /**
     * Per-sample beat markers parallel to ekgBuf: 1 at Q, 2 at S, and at R the interval in ms, -1
     * when no earlier R is listed, minus the interval for a gap, 3 for an R later replaced, or 0
     * for a rejected one. Readers keep only values of at least 360, so markers never count as
     * intervals.
     */
    public  static int[]   rrBuf;                         
    /**
     * QR amplitude written at each accepted R sample by edr_inputQRA and read by edr_isInhale.
     */
    private static int[]   QRABuf;
    private static float[] edrBuf;
    /**
     * Baseline-corrected measuring samples indexed by ei, which an_Reset leaves alone so detection
     * positions keep growing across recalibrations.
     */
    private int[] ekgList;
    /**
     * Sample positions of accepted Q, R and S points, advanced together by qi, ri and si; RRIList
     * holds intervals in ms by RRI_index, negative for gaps.
     */
    private int[] QlocList;
    private int[] RlocList;
    private int[] SlocList;
    private int[] RRIList;
    private int ei;
    private int qi;
    private int ri;
    private int si;
    private int RRI_index;
    
    /**
     * Raw calibration samples indexed by ei_cal and the peak records found in them, seven ints per
     * record as laid out in cal_findAdjPeak.
     */
    private int[] calEkgList;
    private int[] calPeakList;
    private int ei_cal;
    private int count_peak_cal;
    /**
     * True during the first second after a reset, when only the largest slope magnitude is
     * collected into maxi and no complexes are detected.
     */
    private boolean Init_flag;
    /**
     * 1 when the complex rises first (Q below R), 0 when it falls first, -1 before any complex;
     * the two counters tally each polarity for the vote the measuring detector takes once enough
     * beats exist.
     */
    private int     waveSign;
    private int     waveSign_count_p;
    private int     waveSign_count_n;
    private int     slope;
    private int     slope_conti;
    private int     slope_conti_thresh; 
    /**
     * Slope magnitude that starts a complex; set to 0.425 * maxi during calibration and 0.5 * maxi
     * while measuring.
     */
    private float   slope_thresh;
    /**
     * Largest slope magnitude at first, later pulled halfway toward each stable accepted QR
     * amplitude.
     */
    private float   maxi;
    /**
     * Detector state: 0 waiting for a steep slope, 1 confirming it and locating Q, 2 searching R,
     * 3 searching S and scoring.
     */
    private int     QRS_status;
    private int     Q_candidate;
    private int     R_candidate;
    private int     S_candidate;
    private int     RRI_candidate;
    private int     QRA_candidate;
    /**
     * Set when the candidate R follows the previous R by less than RRI_min; a near candidate that
     * passes the extra checks replaces the previous beat.
     */
    private boolean isNearPeak;     
    
    /**
     * State of the calibration search for an opposite-polarity complex whose Q is the current R;
     * -1 means not yet found.
     */
    private int     adjQ_candidate;
    private int     adjR_candidate;
    private int     adjS_candidate;
    private boolean haveAdjPeak;
    private int     adjWaveSign;
    private int     adj_conti_slope;
    
    /**
     * Count of accepted beats that updated the statistics while the signal was stable, starting
     * from the calibration top-list size; scoring, the polarity vote and the EWMA branches read
     * it.
     */
    private int window_count;
    private float an_score;
    private static final float ACCEPT_SCORE = 19.5f;
    /**
     * Samples since the last recorded or accepted R; a restart follows at over 1024 in calibration
     * and over 1536 while measuring.
     */
    private static int noneR_count;
    /**
     * Running mean, mean absolute change and last value of the QR amplitude; the RS amplitude, QS
     * width and RR interval sets below follow the same pattern.
     */
    private float QRA_dMean; 
    private float QRA_dDelta; 
    private int   QRA_prev; 

    private float RSA_dMean;
    private float RSA_dDelta; 
    private int   RSA_prev;

    private float QSW_dMean;
    private float QSW_dDelta; 
    private int   QSW_prev;

    private int RRI_window_count;
    private float RRI_dMean;
    private float RRI_dDelta; 
    private int   RRI_prev;
    private int   RRI_min;
    private int   RRI_max;
	
    /**
     * True until the first calibration completes; afterwards unstable calibration samples report
     * STATUS_CLIBRATING rather than leaving the previous status.
     */
    private boolean isFirstTime;
    /**
     * Unstable-sample counters, total since the last restart and consecutive; cal_stable_count
     * counts stable calibration samples.
     */
    private int unstable_count = 0;      
    private int unstable_count_conti = 0;
    private int cal_stable_count = 0;	
    
    /**
     * The calibration top list holds one fewer than this, 5 records, and the measuring detector
     * starts voting on polarity once window_count reaches it.
     */
    private static final int ACCEPT_WINDOW_COUNT = 6;      
    /**
     * True while calibrating; an_Reset sets it and an_inputECGData clears it when calibration
     * finishes.
     */
    private static boolean isAligning;

    /**
     * The agility index averages the heart-rate score and the SDNN score with equal weight.
     */
    private static final float hr_weight = 0.5f;
    private static final float sdnn_weight = 0.5f;

    private static int duration;
    /**
     * Number of intervals counted into sumRR and sqrSumRR, and the basis of the instant heart-rate
     * average.
     */
    static int numOfRR;
    /**
     * Ring of the last 20 instant heart rates in beats per minute; hr_instant_sum is their running
     * total.
     */
    int[] hr_buf;
    private static final int HR_BUF_SIZE = 20;
    private static final int HR_MIN_COUNT = 4;
    
    static int hr_instant_avg;
    int hr_instant_sum;
    
    /**
     * Both bounds are 160, so the outlier window in the result methods is the mean plus or minus
     * 160 ms whatever the standard deviation.
     */
    private static final int MAX_DIFF_MIN = 160;
    private static final int MAX_DIFF_MAX = 160;

    /**
     * Sum and sum of squares of every interval counted by hf_InputData, used for the mean and
     * standard deviation in the result methods.
     */
    static float sumRR;
    static float sqrSumRR;
    
    /**
     * Linear SDNN references by age up to 70: avg = 71 + (age - 10) * -1.0902913, and likewise for
     * bad and good; age 40 gives 38, 22 and 54 after truncation, and ages over 70 use 8, 3 and 13.
     */
    private static final int AVG_INITAGE   = 10;
    private static final int AVG_INTERCEPT = 71;
    private static final float AVG_SLOPE   = -1.0902913f;
    private static final int BAD_INITAGE   = 10;
    private static final int BAD_INTERCEPT = 45;
    private static final float BAD_SLOPE   = -0.7354839f;
    private static final int GOOD_INITAGE   = 15;
    private static final int GOOD_INTERCEPT = 90;
    private static final float GOOD_SLOPE   = -1.4230769f;
    private static final int AVG_OVER70  = 8;
    private static final int BAD_OVER70  = 3;
    private static final int GOOD_OVER70 = 13;
    
    /**
     * Baseline filter: a moving average over 800 samples, with the reported baseline changed only
     * when the average moves by 8 or more.
     */
    private static final int BF_WINDOW            = 800; 
    private static final int BF_BASELINE_THRESH   = 8;
    private int[] bf_vArray;
    private int bf_total_count;
    private int bf_avg;
    private int bf_sum;
    private int bf_baseline;
   
    /**
     * Quality check over the last 400 samples: over 110 turning points or a standard deviation
     * below 2 count as unusable, 2 to below 20 as stable, and 20 or more as too large.
     */
    private static final int UD_WINDOW = 400;
    private static final float UD_STDEV_LOW = 2;
    private static final float UD_STDEV_HIGH = 20;
    private static final float UD_STDEV_MAX = 80;
    private static final int UD_NOISE_WINDOW = 400;
    private static final int UD_TPOINTS_LOW = 110;
    private static final int UD_TPOINTS_HIGH = 250;
    /**
     * Extra factor on slope_thresh during calibration, giving 0.5 * 0.85 = 0.425 of maxi.
     */
    private static final float SLOPE_THRESH_SCALE = 0.85f;
    
    int ud_sum;
    int ud_sqsum;
    float ud_mean;
    float ud_stdev;
    int ud_tpoints;
    int[] ud_vArray;
    int[] ud_nArray;
    int ud_total_count;
    int ud_signal_score;
    /**
     * Quality result: -1 before data, 0 noisy or flat, 1 stable, 2 too large; ud_level gives the
     * position within that band from 0 to 1.
     */
    static int ud_status;
    static float ud_level;
    
    /**
     * Allocates every buffer for sec seconds at 512 samples per second and resets all state; the
     * static buffers are replaced for every instance. For 60 s each sample buffer holds 30720
     * entries and each peak list 600.
     */
    public EkgRR(int sec){
    	LogApp.Logd(TAG, "EkgRR : init : "+sec+" sec");
        
    	duration = sec;
        max_rcnt = duration * SAMPLES_PER_SECOND;
        
        ekgBuf = new int[max_rcnt];
        rrBuf = new int[max_rcnt];        
        QRABuf = new int[max_rcnt];
        edrBuf = new float[max_rcnt];
        
        ekgList = new int[max_rcnt];
        QlocList = new int[duration*PEAKS_PER_SECOND];
        RlocList = new int[duration*PEAKS_PER_SECOND];
        SlocList = new int[duration*PEAKS_PER_SECOND];
        RRIList = new int[duration*PEAKS_PER_SECOND];
        
        calEkgList  = new int[max_rcnt];
        calPeakList = new int[duration*PEAKS_PER_SECOND];
        
        hr_buf = new int[HR_BUF_SIZE];
        bf_vArray= new int[BF_WINDOW];
        ud_vArray = new int[UD_WINDOW];
        ud_nArray = new int[UD_WINDOW];
        
        an_ResetInstance();
    }    
    /**
     * Clears the published results and the breathing tracker so the getters return 0 until the
     * next measurement, and sets the status back to STATUS_NONE.
     */
    public static void an_ResetEkgResults() {
    	LogApp.Logd(TAG, "EkgRR : an_ResetEkgResults");
    	result_BPM = 0; 
    	result_SDNN = 0; 
    	result_ANS_Age = 0; 
    	result_Agility = 0; 
    	
    	hf_VLF = 0; 
    	hf_LF = 0; 
    	hf_HF = 0; 
    	
    	hr_instant_avg = 0;
    	
    	edr_QRAavg = 0;
    	edr_QRAmax = 0;
    	edr_QRAmin = 1000;
    	edr_inhalelock = 0;
    	edr_exhalelock = 0;
    	edr_prevStatus = 0;
    	edr_breathPercentage = 0;
    	
    	ECGstatus = 0;
	}
    /**
     * Empties the stored sample and marker buffers; the indices restart at -1 so the next sample
     * lands at 0, and eiD at -1 so that sample opens window 0.
     */
    public static void an_ResetEkgBuf() {
    	LogApp.Logd(TAG, "EkgRR : an_ResetEkgBuf");
    	eiD = -1;	
    	eiS = 0;	
    	eiE = 0;

    	eRR_ei = -1;
        if (ekgBuf != null) {
            for (int i = 0; i < ekgBuf.length; i++) {
                ekgBuf[i] = 0;
            }
        }
        eRR_ri = -1;
        if (rrBuf != null) {
            for (int i = 0; i < rrBuf.length; i++) {
                rrBuf[i] = 0;
            }
        }
    }   
    /**
     * Full reset for a new recording: results, buffers, peak lists, detector, baseline, heart-rate
     * and quality state, with calibration to run again from the start.
     */
    private void an_ResetInstance() {
    	LogApp.Logd(TAG, "EkgRR : an_ResetInstance");
        an_ResetEkgResults();
        an_ResetEkgBuf();
      
        if (QRABuf != null) {
            for (int i = 0; i < max_rcnt; i++) {
            	QRABuf[i] = 0;
            }
        }
        if (edrBuf != null) {
            for (int i = 0; i < max_rcnt; i++) {
            	edrBuf[i] = 0;
            }
        }
   
        if (ekgList != null) {
            for (int i = 0; i < max_rcnt; i++) {
                ekgList[i] = 0;
            }
        }
       
        if (QlocList != null) {
            for (int i = 0; i < duration*PEAKS_PER_SECOND; i++) {
                QlocList[i] = 0;
            }
        }
        if (RlocList != null) {
            for (int i = 0; i < duration*PEAKS_PER_SECOND; i++) {
                RlocList[i] = 0;
            }
        }
        if (SlocList != null) {
            for (int i = 0; i < duration*PEAKS_PER_SECOND; i++) {
                SlocList[i] = 0;
            }
        }
        if (RRIList != null) {
            for (int i = 0; i < duration*PEAKS_PER_SECOND; i++) {
                RRIList[i] = 0;
            }
        } 
        
        ei = -1;
        qi = -1;
        ri = -1;
        si = -1;
        RRI_index=-1;
        
        edr_prevR = -1;
        edr_currR = -1;
        an_Reset();
        bf_Reset();
        hf_Reset();
        ud_Reset();
        isFirstTime = true;
        unstable_count       = 0;      
        unstable_count_conti = 0;
        cal_stable_count     = 0;
        
        ECGstatus = STATUS_NONE;
        cal_countdown_sec = 5;
    }
  
	/**
	 * Restarts calibration only: detector, statistics and breathing tracker are cleared while
	 * ekgBuf, rrBuf, ekgList and the peak lists keep their contents and indices; every restart
	 * caused by an unstable signal or a missing R calls it.
	 */
	private void an_Reset() {
    	LogApp.Logd(TAG, "EkgRR : an_Reset");
    	isAligning = true;
    	noneR_count = 0;
    
        // Only the first duration * 10 entries are zeroed; ei_cal returns to -1 so new calibration
        // samples are written from index 0 again.
        if (calEkgList != null) {
            for (int i = 0; i < duration*PEAKS_PER_SECOND; i++) {
                calEkgList[i] = 0;
            }
        }
        if (calPeakList != null) {
            for (int i = 0; i < duration*PEAKS_PER_SECOND; i++) {
                calPeakList[i] = 0;
            }
        }
        
        ei_cal = -1;
        count_peak_cal = 0;
        waveSign = -1;
        waveSign_count_p = 0;
        waveSign_count_n = 0;
        Init_flag = true;
        slope = 0;
        slope_conti = 0;
        slope_conti_thresh = SLOPE_CONTI_THRESH_INIT;
        slope_thresh = 0.0f;
        maxi = 0.0f;
        QRS_status = 0;
        isNearPeak = false;
        
        window_count = 0;
        QRA_dMean = 0;
        QRA_dDelta = 0;
        QRA_prev = 0;
        RSA_dMean = 0;
        RSA_dDelta = 0;
        RSA_prev = 0;
        QSW_dMean = 0;
        QSW_dDelta = 0;
        QSW_prev = 0;
        RRI_window_count = 0;
        RRI_dMean = 0;
        RRI_dDelta = 0;
        RRI_prev = 0;
        // Interval floor before any interval is measured: 600 * 4 / 5 = 480 ms.
        RRI_min = RRI_MIN_CLAMP_MAX * 4/5;
        RRI_max = RRI_MAX_CLAMP_MAX;
        
        edr_Reset();
        an_ResetAdjPeakStatus();
    }
    
  
    /**
     * Stores a sample for display only, without baseline correction or detection, using the same
     * indices and draw-window steps as an_InputEkg and ignoring samples once the buffer is full.
     */
    public void an_InputRawEkgOnly(int ekg) {
    	if (eRR_ei >= max_rcnt-1) { 
    		return;
        }
    	
    	eRR_ei ++;
    	eRR_ri ++;
        ekgBuf[eRR_ei] = ekg;
        
        if (eRR_ei % (SAMPLES_PER_SECOND * ECG_DRAW_WINDOW_SIZE) == 0) {
        	eiD++;
	    }
        eiS = eiD * (SAMPLES_PER_SECOND * ECG_DRAW_WINDOW_SIZE);
    	eiE = eRR_ei;
    	
	}
    
    /**
     * Per-sample entry point. The quality check runs first so the status used below reflects this
     * sample; the sample then goes to calibration or measurement depending on isAligning.
     */
    public void an_inputECGData(int ekg) {
		int status=1; 

		ud_InputData(ekg);
		ud_UpdateStatus();
	    if (isAligning){ 
	      	if (!isFirstTime) {
	      		ECGstatus = STATUS_CLIBRATING;
	      	}
	        
	        status = ud_GetStatus();
	        if (status != 1){ 
	        	unstable_count++;
	        	unstable_count_conti++;
	        	// Restart calibration after more than 512 consecutive or more than 1024 total
	        	// unstable samples.
	        	if (unstable_count_conti > SAMPLES_PER_SECOND || unstable_count > 2 * SAMPLES_PER_SECOND){ 
	            	LogApp.Logd(TAG,"Msg : ECG Signal unstable, restart calibration");
	            	ECGstatus = STATUS_CLIBRATING;
	            	
	            	an_Reset();
	            	bf_Reset();
	              
	            	cal_stable_count = 0;            
	            	unstable_count = 0;      
	            	unstable_count_conti = 0;
	            }
	        }
	        else{
	          cal_stable_count++;
	          unstable_count_conti = 0;
	          // Whole seconds remaining of a 5 s countdown: 1300 stable samples give 1300 / 512 =
	          // 2.5, truncated to 2, so 3. It reaches 0 at 2560 samples while calibration ends at
	          // 3072, hence the clamp.
	          cal_countdown_sec = 5 - (int)(cal_stable_count / (float)SAMPLES_PER_SECOND);
	          if (cal_countdown_sec < 0) {
	        	  cal_countdown_sec = 0;
	          }
	          ECGstatus = STATUS_COUNTING_DOWN;

	          an_InputCalEkg( ekg );  
	          
	          // The baseline average is fed only after the first second and while no complex is in
	          // progress, keeping QRS samples out of it.
	          if(!an_isInit()){
	            if (!an_isOnPeak()){
	            	bf_InputData(ekg);
	            }
	            
	            // More than 1024 samples, about 2 s, without a recorded complex restarts
	            // calibration.
	            if (noneR_count > 2 * SAMPLES_PER_SECOND){ 
	              LogApp.Logd(TAG,"Msg : Can't get R peak, restart calibration.");
	              an_Reset();
	              bf_Reset();
	              cal_stable_count = 0;        
	              	                    
	              unstable_count = 0;      
		          unstable_count_conti = 0;
		          
		          return;
	            }
	            
	            // After 3072 stable samples the recorded complexes seed the statistics and
	            // measurement starts with the next sample.
	            if (cal_stable_count >= CAL_TIME * SAMPLES_PER_SECOND){ 
	              LogApp.Logd(TAG,"Msg : ECG calibration is done.");
	              an_finishCalibrate();
	              
	              isAligning = false;
	              if (isFirstTime) { 
		              isFirstTime = false; 
		          }
	           }
	          }
	        }
	    }
	    else {
	    	// Measuring branch: the status reads in progress unless the signal stays unstable.
	    	ECGstatus = STATUS_IN_PROGRESS;
	    	
	    	status = ud_GetStatus();
	    	if (status != 1){ 
	          unstable_count_conti++;
	          // Over 256 consecutive unstable samples report STATUS_SIGNAL_UNSTABLE; over 768
	          // return to calibration and drop this sample.
	          if (unstable_count_conti > SAMPLES_PER_SECOND / 2){ 
	        	  ECGstatus = STATUS_SIGNAL_UNSTABLE;
	          }
	          if (unstable_count_conti > SAMPLES_PER_SECOND * 3 / 2){ 
	        	  LogApp.Logd(TAG,"Msg : ECG Signal unstable, get into calibration");
	        	  ECGstatus = STATUS_CLIBRATING;
	        	  
	              an_Reset();
	              bf_Reset();
	              cal_stable_count = 0;      
	              
	              unstable_count = 0;      
		          unstable_count_conti = 0;
		          
		          return;
	          }
	        }
	        else{
	          unstable_count_conti = 0;
	        }
	    	 
	        // More than 1536 samples, about 3 s, without an accepted R returns to calibration.
	        if (noneR_count > 3 * SAMPLES_PER_SECOND){ 
	          LogApp.Logd(TAG,"Msg : Can't get R peak, get into calibration.");
	          an_Reset();
	          bf_Reset();
	          cal_stable_count = 0;         
	                    
	          unstable_count = 0;      
	          unstable_count_conti = 0;
	          
	          return;
	        }
	    	
	        // The detector works on the sample minus the baseline, which is 0 until the filter
	        // holds 800 samples.
	        int ann_value = ekg - bf_GetBaseline();
	        an_InputEkg(ann_value);      
	    	     
	        if (!an_isInit()){
	        	if (!an_isOnPeak()){
	        		bf_InputData(ekg);
	        	}
	        }
	      }
	}
    
    public static int getECGstatus() {
    	return ECGstatus;
    }
    public static int getCalCountDownSec() {
    	return cal_countdown_sec;
    }
    /**
     * Number of stored samples, 0 when empty.
     */
    public static int getECGDataCount() {
    	return eRR_ei+1;
    }
    
    private void an_ResetAdjPeakStatus() {
    	haveAdjPeak = false;
    	adj_conti_slope = 0;
        adjQ_candidate = -1;
        adjR_candidate = -1;
        adjS_candidate = -1;
    }
    /**
     * Follows an opposite-polarity complex whose Q is an earlier R, on the same sample as the main
     * calibration detector. It takes R at the first slope sign change within 51 samples, then S as
     * in case 3, and on a stable signal appends a record like the main one.
     */
    private void cal_findAdjPeak(int curr) {
    	int slope = slopeOfN_Cal(curr); 	
    	
    	if (adjR_candidate == -1){ 
    		if (curr - adjQ_candidate <= Q_TO_R_MAX){
    			if (adjWaveSign == 1) {
    				if (slope <= 0){
    					adjR_candidate = curr;
                	}
    			}
    			else if (adjWaveSign == 0) {
    				if (slope >= 0){
    					adjR_candidate = curr;
                	}
    			}
    		}
    		else {
    			// More than 51 samples after adjQ without a turn: this complex is abandoned.
    			an_ResetAdjPeakStatus();
    		}
        }
    	else if (adjS_candidate == -1){ 
    		if (curr - adjR_candidate > S_SEARCH_START && curr - adjR_candidate <= R_TO_S_MAX){
    			if (adjWaveSign == 1) {
    				if (slope >= 0){
    					adjS_candidate = curr;
                	}
    			}
    			else if (adjWaveSign == 0) {
    				if (slope <= 0){
    					adjS_candidate = curr;
                	}
    			}
    		}
    		else if (curr - adjR_candidate > R_TO_S_MAX){
    			if (adjWaveSign == 1) {
    				int minV = Integer.MAX_VALUE;   			
                    for (int i = S_SEARCH_START; i < R_TO_S_MAX; i++){
                        if (calEkgList[adjR_candidate + i] < minV){
                          minV = calEkgList[adjR_candidate + i];
                          adjS_candidate = adjR_candidate + i;
                        	}
                    	}	     
                }
                else if (adjWaveSign == 0) {
                	int maxV = -Integer.MAX_VALUE;    			
                    for (int i = S_SEARCH_START; i < R_TO_S_MAX; i++){
                        if (calEkgList[adjR_candidate + i] > maxV) {
                        	maxV = calEkgList[adjR_candidate + i];
                            adjS_candidate = adjR_candidate + i;
                        }
                    }
                }            		
                if (adjS_candidate < 0) { /* error */        	
                	an_ResetAdjPeakStatus();
                }
    		}
    		
    		// A record is added only while the signal is stable; otherwise the search stays open
    		// and this check repeats on later samples.
    		int status = ud_GetStatus();
    		if ( (status == 1) && (adjS_candidate >= 0)){ 
    		  int QRamp=0, RSamp=0;
    		  int QSwidth;
    		  
    		  noneR_count = 0;	                 
    		  if (adjWaveSign == 1) {
    			  QRamp = calEkgList[adjR_candidate] - calEkgList[adjQ_candidate];
                  RSamp = calEkgList[ adjR_candidate ] - calEkgList[ adjS_candidate ];
    		  }
              else if (adjWaveSign == 0) {
            	  QRamp = calEkgList[adjQ_candidate] - calEkgList[adjR_candidate];
                  RSamp = calEkgList[adjS_candidate] - calEkgList[adjR_candidate];
              }
    		  // QS width in ms: 40 samples give 40 / 512 * 1000 = 78.125, truncated to 78.
    		  QSwidth = (int) ((adjS_candidate - adjQ_candidate) / (float)SAMPLES_PER_SECOND * 1000);
    	          
    		  // Each calibration record takes 7 ints: Q, R, S, QR amplitude, RS amplitude, QS
    		  // width in ms, and wave sign (1 up, 0 down). The list therefore holds duration * 10
    		  // / 7 records, 85 for 60 s, and a peak past them is not recorded.
    		  int peak_index = count_peak_cal * 7;
    		  if (peak_index + 7 <= calPeakList.length) {
    		  	calPeakList[peak_index] = adjQ_candidate;		 
    		  	calPeakList[peak_index + 1] = adjR_candidate;
    		  	calPeakList[peak_index + 2] = adjS_candidate;
    		  	calPeakList[peak_index + 3] = QRamp;					
    		  	calPeakList[peak_index + 4] = RSamp;					
    		  	calPeakList[peak_index + 5] = QSwidth;					
    		  	calPeakList[peak_index + 6] = adjWaveSign;
    			  
    		  	count_peak_cal++;
    		  }
    		  // Each record resets the threshold to 0.425 of maxi.
    		  slope_thresh = HALF * maxi;
    		  slope_thresh *= SLOPE_THRESH_SCALE;
    	         
    		  an_ResetAdjPeakStatus();     		       		  
    		}
    	}
    }
	/**
	 * Calibration detector: stores a raw sample, then runs the four-state search on the sample two
	 * positions back and records every complex found while the signal is stable. Complexes are
	 * accepted without scoring, adjacent opposite complexes are tracked too, and samples are
	 * ignored once calEkgList is full.
	 */
	private void an_InputCalEkg(int ekg) {  
		  if (ei_cal >= calEkgList.length-1){
		     LogApp.Logd(TAG,"Msg: calEkgList full / inputCalEkg");
		     return;
		  }
		  
		  // Counts every calibration sample; recording a complex resets it.
		  noneR_count++;
		  ei_cal++;
		  calEkgList[ei_cal] = ekg;
		  
		  // The slope needs two samples on each side, so the detector lags two samples and starts
		  // once index 4 exists.
		  if (ei_cal >= 4) { 
			    int curr = ei_cal-2;
			    slope = slopeOfN_Cal(curr);
			    
			    // During the first 512 positions only the largest slope magnitude is kept; the
			    // threshold is then 0.425 of it, 85 for a largest slope of 200.
			    if (Init_flag){         
			      if (slope > maxi) {
			    	  maxi = slope;
			      }
			      else if (slope < -maxi) {
			    	  maxi = -slope;
			      }
			      
			      if (curr >= SAMPLES_PER_SECOND){ 
				    slope_thresh = HALF * maxi;
				    slope_thresh *= SLOPE_THRESH_SCALE;
				    Init_flag = false;
				  }
			    }
			    else{			    
			    switch(QRS_status){
				case 0:
				if (haveAdjPeak){
					cal_findAdjPeak(curr);
				}
				// A steep slope in either direction starts a candidate and sets its polarity.
				if (slope >= slope_thresh){
					QRS_status = 1;
					waveSign = 1;
				}
				else if (slope <= -slope_thresh){
					QRS_status = 1;
					waveSign = 0;
				}
				break;
				
				case 1:
				if (haveAdjPeak){
			    	cal_findAdjPeak(curr);
			    }
				// A second consecutive steep sample in the same direction confirms the complex; Q
				// is then the latest sample, at most 40 back, whose slope has not yet turned that
				// way.
				if (waveSign == 1){
					if (slope >= slope_thresh){
						Q_candidate = -1;
						int Qloc = 3;
						// The scan stops at index 2, the lowest position whose slope can be
						// computed, and falls back to the current sample when no turn is found.
						for (int i = 0; (i < Q_SEARCH_LIMIT) && (Qloc > 2); i++){ 
						   Qloc = curr - i;
						   if (slopeOfN_Cal(Qloc) <= 0){ 
						      Q_candidate = Qloc;
						      break;
						    }
						}
						 if (Q_candidate == -1) { 
						    Q_candidate = curr;
						 }
						 QRS_status = 2;				
					}
					else {
						QRS_status = 0;
					}
				}
				else if (waveSign == 0){
					if (slope <= -slope_thresh){
						Q_candidate = -1;
					    int Qloc = 3;
					    for (int i = 0; (i < Q_SEARCH_LIMIT) && (Qloc > 2); i++){ 
					      Qloc = curr - i;
					      if (slopeOfN_Cal(Qloc) >= 0){ 
					        Q_candidate = Qloc;
					        break;
					      }
					    }
					    if (Q_candidate == -1) { 
					      Q_candidate = curr; 
					    }
					    
					    QRS_status = 2;	
					}
					else {
						QRS_status = 0;
					}
				}
				else {
					QRS_status = 0;
				}
				
				break;
				
				case 2:
				if (haveAdjPeak){
			    	cal_findAdjPeak(curr);
			    }
				// R is the first sample within 51 samples of Q where the slope turns; otherwise
				// the candidate is dropped.
				if ((curr - Q_candidate) <= Q_TO_R_MAX){
					if (waveSign == 1){						
						if (slope <= 0){ 
						    R_candidate = curr;
						    S_candidate = -1;	
						    QRS_status = 3;	
						    adj_conti_slope = 0;
						}
					}
					else if (waveSign == 0){
						if (slope >= 0){ 
						    R_candidate = curr;
						    S_candidate = -1;	
						    QRS_status = 3;	    
						    adj_conti_slope = 0;
						}
					}
				}
				else {
					QRS_status = 0;
				}
				break;
				case 3:							
				// S is the first sample 6 to 61 samples after R where the slope turns back; the
				// record below is made on the same step.
				if ((curr - R_candidate) > S_SEARCH_START && (curr - R_candidate) <= R_TO_S_MAX){
					if (waveSign == 1) {
						if (slope >= 0){ 
							S_candidate = curr;
					    }
					}
					else if (waveSign == 0) {
						if (slope <= 0){ 
							S_candidate = curr;
						} 
					}
					// Two steep samples in a row against the complex's direction start a search
					// for an adjacent complex of the other polarity whose Q is this R.
					if (!haveAdjPeak) {
						if ( waveSign == 0 && slope >= slope_thresh ) {
							adj_conti_slope++;
						}
						else if ( waveSign == 1 && slope <= -slope_thresh ) {
							adj_conti_slope++;
						}
						else {
							adj_conti_slope = 0;
						}
						
						if (adj_conti_slope >= ADJ_CONTI_SLOPE_MIN){ 
							adj_conti_slope = 0;
							haveAdjPeak = true;
							
								if (waveSign == 0) {
									adjWaveSign = 1;
								}
								else if (waveSign == 1) {
									adjWaveSign = 0;
								}
								adjQ_candidate = R_candidate;
						}
				    }
					if (haveAdjPeak){
				    	cal_findAdjPeak(curr);
				    }
				}
				else if ((curr - R_candidate) > R_TO_S_MAX){
					if (waveSign == 1) {
						int minV = Integer.MAX_VALUE;
		                for (int i = S_SEARCH_START; i < R_TO_S_MAX; i++){
			                if (calEkgList[R_candidate + i] < minV){
			                  minV = calEkgList[R_candidate + i];
			                  S_candidate = R_candidate + i;
			                }
			            }
					}
					else if (waveSign == 0) {
						int maxV = -Integer.MAX_VALUE;
		                for (int i = S_SEARCH_START; i < R_TO_S_MAX; i++) {
		                  if (calEkgList[R_candidate + i] > maxV){
		                    maxV = calEkgList[R_candidate + i];
		                    S_candidate = R_candidate + i;
		                  }
		                }                		
					}
					 if (S_candidate < 0) { 
					    QRS_status = 0;
					    break;
					 }
				}
	            	
				// The record is made only with a stable signal; otherwise the state stays 3 and
				// this check repeats on later samples.
				int status = ud_GetStatus();
				if ( (status == 1) && (S_candidate >= 0)){ 
				  int QRamp=0, RSamp=0;
				  int QSwidth;
				  
				  noneR_count = 0;	                 
				  // Amplitudes are taken so that both are positive for a well-formed complex of
				  // either polarity.
				  if (waveSign == 1) {
				    QRamp = calEkgList[R_candidate] - calEkgList[Q_candidate];
				    RSamp = calEkgList[ R_candidate ] - calEkgList[ S_candidate ];
				  }
				  else {
					QRamp = calEkgList[Q_candidate] - calEkgList[R_candidate];
				    RSamp = calEkgList[S_candidate] - calEkgList[R_candidate];
				  }
				  QSwidth = (int) ((S_candidate - Q_candidate) / (float)SAMPLES_PER_SECOND * 1000);
			          
				  int peak_index = count_peak_cal * 7;
				  if (peak_index + 7 <= calPeakList.length) {
				  	calPeakList[peak_index] = Q_candidate;		 
				  	calPeakList[peak_index + 1] = R_candidate;
				  	calPeakList[peak_index + 2] = S_candidate;
				  	calPeakList[peak_index + 3] = QRamp;					
				  	calPeakList[peak_index + 4] = RSamp;					
				  	calPeakList[peak_index + 5] = QSwidth;					
				  	calPeakList[peak_index + 6] = waveSign;			
				  	
				  	count_peak_cal++;
				  }
				  // Same threshold reset as for an adjacent record.
				  slope_thresh = HALF * maxi;
				  slope_thresh *= SLOPE_THRESH_SCALE;
				  QRS_status = 0;
				}
				break;
			     }
			 }
		}
	}
	/**
	 * Keeps the five best-scoring calibration records, score = (QR + 2 * RS) / QS width, skipping
	 * those with QR above 1.5 * RS or width under 30 ms. Their mean and sample deviation seed the
	 * measuring statistics, their polarities seed the vote and window_count grows to their number.
	 */
	private void an_finishCalibrate() {
		LogApp.Logd(TAG,"an_finishCalibrate");
		int[] Top = new int[ACCEPT_WINDOW_COUNT - 1];
		
		for (int i=0; i < ACCEPT_WINDOW_COUNT - 1; i++) {
			Top[i] = -1;
		}
		for (int i = 0; i < count_peak_cal; i++) {
			int peak_index = i * 7;
			if ( calPeakList[peak_index + 3] > ( calPeakList[peak_index + 4] * 1.5 ) ) {
				continue;
			}
			if ( calPeakList[peak_index+5]  < MIN_QSW_SAMPLES ) {
				continue;
			}
			// QR 40, RS 60 and width 80 ms give (40 + 120) / 80 = 2.0.
			int amp = calPeakList[peak_index + 3] + calPeakList[peak_index + 4] * 2;
		    float score = (float) amp / calPeakList[peak_index + 5];
		   
			// Insertion into the list sorted by descending score: the record takes the first free
			// slot or the first slot with a lower score, shifting the rest down and dropping the
			// last.
			for (int top_index = 0; top_index < ACCEPT_WINDOW_COUNT - 1; top_index++) {
				if (Top[top_index] == -1){
					Top[top_index] = peak_index;
					break;
				}
				else{
					int topPeak_index = Top[top_index];
					int topPeakamp = calPeakList[topPeak_index + 3] + calPeakList[topPeak_index + 4] * 2;
					float topPeakScore = (float) topPeakamp / calPeakList[topPeak_index + 5];
					if (score > topPeakScore) {
						for (int k = ACCEPT_WINDOW_COUNT - 2; k > top_index; k--) {
							Top[k] = Top[k - 1]; 
						}
						Top[top_index] = peak_index;
						break;
					}
				}
			}			
		}
	    // Statistics for window scoring
		float QRA_sum = 0.0f;
		float QRA_sqsum = 0.0f;
		float RSA_sum = 0.0f;
		float RSA_sqsum = 0.0f;
		float QSW_sum = 0.0f;
		float QSW_sqsum = 0.0f;

		for (int i = 0; i < ACCEPT_WINDOW_COUNT - 1; i++){ 
		    if (Top[i] == -1) {
		    	continue;
		    }
		    window_count++;
		    int topPeak_index = Top[i];			    
		    QRA_sum += calPeakList[ topPeak_index + 3 ];
		    QRA_sqsum += calPeakList[ topPeak_index + 3] * calPeakList[ topPeak_index+3 ];
		    
		    RSA_sum += calPeakList[ topPeak_index + 4 ];
		    RSA_sqsum += calPeakList[topPeak_index + 4] * calPeakList[topPeak_index + 4];
		    
		    QSW_sum += calPeakList[topPeak_index + 5];
		    QSW_sqsum += calPeakList[topPeak_index + 5] * calPeakList[topPeak_index + 5];
		    
		   	if (calPeakList[topPeak_index + 6] == 1) { 
		    	waveSign_count_p++;
		    }
		    else if (calPeakList[topPeak_index + 6] == 0) {
		    	waveSign_count_n++;
		    }
		}
		// Sample standard deviation from sums: QR 30, 40 and 50 give mean 40 and sqrt((5000 -
		// 4800) / 2) = 10.
		if (window_count > 1){ 
		    QRA_dMean = QRA_sum / window_count;
		    QRA_dDelta = (float) Math.sqrt((QRA_sqsum - QRA_dMean * QRA_dMean * window_count) / (window_count - 1));
		    QRA_prev = (int) QRA_dMean;
		    
		    RSA_dMean = RSA_sum / window_count;
		    RSA_dDelta = (float) Math.sqrt((RSA_sqsum - RSA_dMean * RSA_dMean * window_count) / (window_count - 1));
		    RSA_prev = (int) RSA_dMean;
		    
		    QSW_dMean = QSW_sum / window_count;
		    QSW_dDelta = (float) Math.sqrt((QSW_sqsum - QSW_dMean * QSW_dMean * window_count) / (window_count - 1));
		    QSW_prev = (int) QSW_dMean;
		    
		    //Update edr
			 edr_QRAavg = QRA_dMean;
		}
		else if (window_count == 1){ 
		   QRA_dMean = QRA_sum; 
		   QRA_prev  = (int) QRA_sum;
		   RSA_dMean = RSA_sum;
		   RSA_prev  = (int) RSA_sum;
		   QSW_dMean = QSW_sum;
		   QSW_prev  = (int) QSW_sum;
		   
		   //Update edr 
		   edr_QRAavg = QRA_dMean;
		}

		if (QRA_dDelta < MIN_QRA_DELTA ) {
			QRA_dDelta = MIN_QRA_DELTA;
		}
		if (RSA_dDelta < MIN_QRA_DELTA ) {
			RSA_dDelta = MIN_QRA_DELTA;
		}
		if (QSW_dDelta < MIN_QSW_DELTA ) {
			QSW_dDelta = MIN_QSW_DELTA;
		}
		
		// maxi moves halfway to the mean QR amplitude and the threshold becomes half of it without
		// the 0.85 factor: maxi 100 and mean 40 give 70 and 35.
		if (window_count > 0){ 
		  maxi = ((QRA_dMean - maxi) / 2.0f) + maxi;
		  slope_thresh = HALF * maxi;
		}
		QRS_status = 0;
	}

	/**
	 * Measuring detector on one baseline-corrected sample: stores it in ekgBuf and ekgList, runs
	 * the four-state search on the sample two back, scores each finished complex and records
	 * accepted beats. Samples arriving while calibrating are only logged.
	 */
	private void an_InputEkg(int ekg) {
		if (eRR_ei >= max_rcnt-1){          				
		    return;
		}
		
		noneR_count++;
		if ( !isAligning ){ 
			
			eRR_ei ++;
			eRR_ri ++;
	        ekgBuf[eRR_ei] = ekg;
	        
	        if (eRR_ei % (SAMPLES_PER_SECOND * ECG_DRAW_WINDOW_SIZE) == 0) {
	        	eiD++;
		    }
	        eiS = eiD * (SAMPLES_PER_SECOND * ECG_DRAW_WINDOW_SIZE);
	    	eiE = eRR_ei;
		    
		    ei++;
		    ekgList[ei] = ekg;
		    if (ei >= 4){ 
		      int curr = ei-2;
		      slope = slopeOfN(curr);
		   
		      // Calibration must pass its first second before it can finish, so Init_flag is
		      // normally false here.
		      if (Init_flag){    
		    	if (slope > maxi) {
		    		maxi = slope;
		        }
		        else if (slope < -maxi) {
		        	maxi = -slope;
		        }
		   
		        if (curr >= SAMPLES_PER_SECOND){ 
		          slope_thresh = HALF * maxi;		    
		          Init_flag = false;
		        }
		      }
		      else{
		      switch(QRS_status){
			    case 0: 
			    	// Before ACCEPT_WINDOW_COUNT beats every steep slope sets its own polarity and
			    	// counts it; afterwards the majority polarity rules, a tie counting for the
			    	// current direction, and a slope against it is ignored.
			    	if (slope >= slope_thresh){
	    				QRS_status = 1;
	    							    				
	    				if (window_count >= ACCEPT_WINDOW_COUNT) { 
	    			    	if (waveSign_count_p > waveSign_count_n){ 
	    			    		waveSign = 1;   			                  
	    			    	}
	    			    	else if (waveSign_count_p < waveSign_count_n){ 
	    			    		waveSign = 0;   			                  
	    			    	}
	    			    	else{ 
	    			    	  waveSign = 1;	
	    			    	  waveSign_count_p++;
	    			    	}   			    
	    			    	if (waveSign == 0) {
	    			    		QRS_status = 0;
	    			    	} 
	    				}
	    				else{ 
	    				    waveSign = 1;	
	    				    waveSign_count_p++;
	    				}
	    				slope_conti = 1;
			    	}
			    	else if (slope <=  -slope_thresh){
			    		QRS_status = 1;
			    		if (window_count >= ACCEPT_WINDOW_COUNT){ 
			    	    	if (waveSign_count_p > waveSign_count_n){ 
			    	    		waveSign = 1;   
			    	    	}
			    	    	else if (waveSign_count_p < waveSign_count_n){ 
			    	    		waveSign = 0;   	
			    	    	}
			    	    	else{ 
			    	    		waveSign = 0;	
			    	    		waveSign_count_n++;
			    	    	}
			    	    	
			    	    	if (waveSign == 1) {
			    	    		QRS_status = 0;
			    	    	}
			    		}
			    		else{ 
						    waveSign = 0;	
						    waveSign_count_n++;
			    		}
			    		slope_conti = 1;
				    }   
			    	
			    	break;
			    case 1:
		    		// Smaller complexes need more consecutive steep samples: QRA_dMean 12 requires
		    		// 5.
		    		if (QRA_dMean < 10.0f) {
		    			slope_conti_thresh = SLOPE_CONTI_THRESH_INIT + 3;
		    		}
		    		else if (QRA_dMean < 15.0f) {
		    			slope_conti_thresh = SLOPE_CONTI_THRESH_INIT + 1;
		    		}
		    		else if (QRA_dMean < 25.0f) {
		    			slope_conti_thresh = SLOPE_CONTI_THRESH_INIT - 1;
		    		}
		    		else {     /* QRA_dMean >= 25.0 */
		    			slope_conti_thresh = SLOPE_CONTI_THRESH_INIT - 2;
		    		}
		    		
		    		
		    		if (waveSign == 1) { 
		    			if (slope >= slope_thresh){  
		    			    slope_conti++;
		    			    // Q is located only after slope_conti_thresh steep samples in a row,
		    			    // using the same backward scan as calibration.
		    			    if (slope_conti >= slope_conti_thresh){ 
		    				  Q_candidate = -1;
		    				  int Qloc = 3;
		    				  for (int i = 0; (i < Q_SEARCH_LIMIT) && (Qloc > 2); i++){ 
		    				    Qloc = curr - i;
		    				    if (slopeOfN(Qloc) <= 0){ 
		    				      Q_candidate = Qloc;
		    				      break;
		    				    }
		    				  }
		    				  if (Q_candidate == -1) { 
		    				    Q_candidate = curr;
		    				  }	
		    				  QRS_status = 2;
		    				}
		    			}
		    			else
		    			{
			    			slope_conti = 0;	
			    			QRS_status = 0;
		    			}
		    		}
		    		else if (waveSign == 0) { 
		    			if (slope <= -slope_thresh){
		    			    slope_conti++;
		    			    if (slope_conti >= slope_conti_thresh){ // continuous peak slope
		    				  Q_candidate = -1;
		    				  int Qloc = 3;
		    				  for (int i = 0; (i < Q_SEARCH_LIMIT) && (Qloc > 2); i++){ 
		    				      Qloc = curr - i;
		    				      if (slopeOfN(Qloc) >= 0){ 
		    				        Q_candidate = Qloc;
		    				        break;
		    				      }
		    				  }
		    				  if (Q_candidate == -1) { 
		    				    Q_candidate = curr;
		    				  }	
		    				  QRS_status = 2;
		    			    }
		    			}
		    			else
		    			{
			    			slope_conti = 0;	
			    			QRS_status = 0;
		    			}
		    		}
		    		else
		    		{
		    			slope_conti = 0;	
		    			QRS_status = 0;
		    		}
		    		break;
			    case 2:
			    	// R is the first turn within 51 samples of Q; its interval and QR amplitude
			    	// are scored here and the RS and width scores are added once S is found.
			    	if ((curr - Q_candidate) <= Q_TO_R_MAX){
		    			an_score = 0;	
		    			if (waveSign == 1) { 
		    				if (slope <= 0){ // decreasing
							   R_candidate = curr;
							   RRI_candidate = 0;
							   isNearPeak = false;
							    	
							   if (ri > -1) {
								   // Interval in ms from the previous R: 400 samples give 781.
								   // Below RRI_min the new R is a near peak and is measured
								   // instead from the R before the previous one.
								   RRI_candidate = (int) ((R_candidate - RlocList[ri]) / (float)SAMPLES_PER_SECOND * 1000);
								   if( RRI_candidate < RRI_min ) {
									   isNearPeak = true;
						    	   	   if ( ri >= 1 ) { 
						    	   		   RRI_candidate = (int) ((R_candidate - RlocList[ri-1]) / (float)SAMPLES_PER_SECOND * 1000);
						    	   	   }
								   }
							   }
							   an_score += getRRIScore(RRI_candidate);
						    	   
							   QRA_candidate = ekgList[R_candidate] - ekgList[Q_candidate]; 
							   an_score += getQRAScore(QRA_candidate);
							   
							   S_candidate = -1;
							   QRS_status = 3;
		    				}
		    			}
		    			else if (waveSign == 0){
		    				if (slope >= 0){ 
		    				   R_candidate = curr;	
		    				   RRI_candidate = 0;
		    				   isNearPeak = false;
	
							    if (ri > -1) {
							    	   RRI_candidate = (int) ((R_candidate - RlocList[ri]) / (float)SAMPLES_PER_SECOND * 1000);
							    	   if( RRI_candidate < RRI_min ) {
							    		   isNearPeak = true;
							    	   	   if ( ri >= 1 ) { 
							    	   		   RRI_candidate = (int) ((R_candidate - RlocList[ri-1]) / (float)SAMPLES_PER_SECOND * 1000);
							    	   	   }
							    	   }
							   }
							   an_score += getRRIScore(RRI_candidate);
		    			    	   
							   QRA_candidate = ekgList[Q_candidate] - ekgList[R_candidate];
							   an_score += getQRAScore(QRA_candidate);
							   
							   S_candidate = -1;
		    				
		    				   QRS_status = 3;	    
		    				}
		    			}
			    	}
			    	else{
			    		QRS_status = 0;
			    	}
			        break;
			    case 3:  
			      // S search as in calibration; a falling complex also needs the next sample to be
			      // no higher.
			      if ((curr - R_candidate) > S_SEARCH_START && (curr - R_candidate) <= R_TO_S_MAX){ 
			    	if (waveSign == 1) {
			    		if (slope >= 0){ 
			    		  S_candidate = curr;	
			    		}
			    	}
			    	else if (waveSign == 0) {
			    		if (ekgList[curr] >= ekgList[curr+1] && slope <= 0){ 
			    		  S_candidate = curr;		
			    		} 
			    	}
			      }
			      else if ((curr - R_candidate) > R_TO_S_MAX){
			 
			    	 if (waveSign == 1) {
			    		int minV = Integer.MAX_VALUE;
		                for (int i = S_SEARCH_START; i < R_TO_S_MAX; i++){
		                  if (ekgList[R_candidate + i] < minV){
		                    minV = ekgList[R_candidate + i];
		                    S_candidate = R_candidate + i;
		                  }
		                }
			    	}
			    	else if (waveSign == 0) {
			    		int maxV = -Integer.MAX_VALUE;
		                for (int i = S_SEARCH_START; i < R_TO_S_MAX; i++){
		                  if (ekgList[R_candidate + i] > maxV){
		                    maxV = ekgList[R_candidate + i];
		                    S_candidate = R_candidate + i;
		                  }
		                }                		
			    	}
			    	if (S_candidate < 0) { 
			    		QRS_status = 0;
			    		break;
			    	}
			      }			
	              
			      // Scoring completes with RS amplitude and QS width; the candidate is accepted at
			      // 19.5 or more.
			      if ( S_candidate >= 0){
				    QRS_status = 0;
				
					int RSamp = 0;
					if (waveSign == 1) {
						RSamp = ekgList[R_candidate] - ekgList[S_candidate];
					}
					else if (waveSign == 0) {
						RSamp = ekgList[S_candidate] - ekgList[R_candidate];
					}
					an_score += getRSAScore(RSamp);
					
					int QSwidth = (int) ((S_candidate - Q_candidate) / (float)SAMPLES_PER_SECOND * 1000);
					an_score += getQSWScore(QSwidth);
					
					// Stability decides only whether the statistics learn from this beat; markers
					// and lists are updated either way.
					int status = ud_GetStatus();
					if (an_score >= ACCEPT_SCORE) {
						// A near peak must beat the previous beat: it is rejected if its QR
						// amplitude is at least 1.5 times the mean or its QR plus RS is not larger
						// than the previous one's. Otherwise the previous beat is removed and the
						// candidate takes its place.
						if (isNearPeak) {
							int last_Q = QlocList[qi];
							int last_R = RlocList[ri];
							int last_S = SlocList[si];
							
							int QRA_last = 0;
						    int RSA_last = 0;
						    int QSW_last = 0;
						    if (ekgList[last_R] > ekgList[last_Q]) { // last waveSign == 1
						    	 QRA_last = ekgList[last_R] - ekgList[last_Q];
						    	 RSA_last = ekgList[last_R] - ekgList[last_S];	
						    } else {
						    	 QRA_last = ekgList[last_Q] - ekgList[last_R];
							     RSA_last = ekgList[last_S] - ekgList[last_R];
						    }
							if ( last_S > last_Q ) {
								QSW_last = (int)(( last_S - last_Q )/ (float)SAMPLES_PER_SECOND * 1000);			    
							}
							if ( !(QRA_candidate < QRA_dMean * 1.5 ) ) {
								rrBuf[R_candidate] = 0;
								QRS_status = 0;
								break;
							}
							
							if (!(QRA_candidate + RSamp > QRA_last + RSA_last )) {
								rrBuf[R_candidate] = 0;
								QRS_status = 0;
								break;
							}
							
							// With two earlier beats available, the previous beat's statistics
							// updates are reversed, using the beat before it as the prior value.
							if ( qi >= 1 && ri >= 1 && si >= 1 ) {
				        		int last2_Q = QlocList[qi - 1];
								int last2_R = RlocList[ri - 1];
								int last2_S = SlocList[si - 1];
								
								int QRA_last2 = 0;
							    int RSA_last2 = 0;
							    int QSW_last2 = 0;
							    if (ekgList[last_R] > ekgList[last_Q]) { // last waveSign == 1
							    	 QRA_last2 = ekgList[last2_R] - ekgList[last2_Q];
							    	 RSA_last2 = ekgList[last2_R] - ekgList[last2_S];	
							    } else {
							    	 QRA_last2 = ekgList[last2_Q] - ekgList[last2_R];
								     RSA_last2 = ekgList[last2_S] - ekgList[last2_R];
							    }
								if ( last2_S > last2_Q ) {
									QSW_last2 = (int)(( last2_S - last2_Q )/ (float)SAMPLES_PER_SECOND * 1000);			    
								}
								undoUpdateQRA( QRA_last, QRA_last2 );	
					    	  	undoUpdateRSA( RSA_last, RSA_last2 );	
					    	  	undoUpdateQSW( QSW_last, QSW_last2 );	
					    	  	edr_undoInputQRA( QRA_last, last_R, last2_R );
							}
							 
							// The removed R is marked 3, which readers skip, and its Q and S marks
							// are cleared.
							rrBuf[QlocList[qi]] = 0;	 
							rrBuf[RlocList[ri]] =  3;	
							rrBuf[SlocList[si]] =  0;	
							
							QlocList[qi] = 0;	
							RlocList[ri] = 0;	
							SlocList[si] = 0;	
							
							ri--;	
							qi--;	
							si--;	
							window_count--;	
							
							// Removing the previous beat also drops the newest positive interval
							// from RRIList, reverses its statistics update when an earlier
							// interval exists, shifts later entries down and rebuilds the
							// heart-rate sums.
							if ( ri > 0 )
							{
								int RRI = -1;
								int prev_RRI = -1;
								int rr_index = -1;
								int i;
								for (i = RRI_index; i >= 0; i--) 
								{
									if ( RRIList[i] > 0 ) 
									{
										if ( RRI == -1 )
										{
											RRI = RRIList[i];
											rr_index = i;
										} 
										else if ( prev_RRI == -1 )
										{
											prev_RRI = RRIList[i];
											break;
										}
									}
								}
								
								if ( RRI != -1 && prev_RRI != -1 )
								{
									undoUpdateRRI( RRI, prev_RRI );
								}
								
								if ( RRI != -1 ) 
								{
									for (i = 0; i < RRI_index-rr_index; i++) {
										RRIList[rr_index+i] = RRIList[rr_index+i+1];
									}
									
									RRIList[RRI_index] = 0;
									RRI_index --;
								
							  	    hf_recheckRRI();
								}
								
							}
							
							// Reverses the halfway blend: if maxi became (QR + old) / 2, then old
							// = 2 * maxi - QR.
							maxi = 2.0f * maxi - QRA_last;
					        slope_thresh = HALF * maxi;
						}
						
						noneR_count = 0;	
						
						// First beat while the lists are empty: no interval, so R is marked -1 and
						// only amplitudes feed the statistics.
						if ( ri < 0 ) 
						{		 					
							qi++;	
							QlocList[qi] = Q_candidate;	
							
							ri++;	
							RlocList[ri] = R_candidate;	
							
							si++;	
							SlocList[si] = S_candidate;	
							
							if (!isAligning) {
								rrBuf[Q_candidate] =  1;
								rrBuf[R_candidate] = -1;
								rrBuf[S_candidate] =  2;
							}
							// QRA
							edr_inputQRA( QRA_candidate, R_candidate );
								
							if (status == 1)  { // stable
								window_count++;
				        		updateQRA( QRA_candidate );
				        		updateRSA( RSamp );
				        		updateQSW( QSwidth );
				        		
				        		maxi = ((QRA_candidate - maxi) / 2.0f) + maxi;
						        slope_thresh = HALF * maxi;	    			    			         
							} 
						} 
						else if ( RRI_candidate > RRI_max ) 
						{			    					
							// An interval over RRI_max is treated as a gap and stored negative, so
							// neither the heart-rate sums nor the interval statistics use it.
							qi++;	
							QlocList[qi] = Q_candidate;	
							
							ri++;	
							RlocList[ri] = R_candidate;	
							
							si++;	
							SlocList[si] = S_candidate;	
							
							RRI_index++;	
							RRIList[RRI_index] = -RRI_candidate;	
							
							if (!isAligning) {
								rrBuf[Q_candidate] =  1;
								rrBuf[R_candidate] = -RRI_candidate;
								rrBuf[S_candidate] =  2;
							}
							// QRA
							edr_inputQRA( QRA_candidate, R_candidate );
								
							if (status == 1)  { // stable
								window_count++;

								updateQRA( QRA_candidate );
				        		updateRSA( RSamp );
				        		updateQSW( QSwidth );
				        		
				        		maxi = ((QRA_candidate - maxi) / 2.0f) + maxi;
						        slope_thresh = HALF * maxi;	        			    			         
							} 
						}
						else
						{	
							// Normal beat: the interval goes to rrBuf, RRIList and the heart-rate
							// sums, and to the interval statistics when stable.
							qi++;	
							QlocList[qi] = Q_candidate;	
							
							ri++;	
							RlocList[ri] = R_candidate;	
							
							si++;	
							SlocList[si] = S_candidate;	
							
							RRI_index++;	
							RRIList[RRI_index] = RRI_candidate;	
							
							if (!isAligning) {
								rrBuf[Q_candidate] =  1;
								rrBuf[R_candidate] = RRI_candidate;
								rrBuf[S_candidate] =  2;
								
								hf_InputData(rrBuf[R_candidate]);
							}
							
							edr_inputQRA( QRA_candidate, R_candidate );
							if (status == 1) { // stable 
								window_count++;
								
								updateQRA( QRA_candidate );
				        		updateRSA( RSamp );
				        		updateQSW( QSwidth );
				        		updateRRI( RRI_candidate );
				        		
				        		maxi = ((QRA_candidate - maxi) / 2.0f) + maxi;
						        slope_thresh = HALF * maxi;	    			    			    
							}
						}							 	
			    	 }	
			      }
			      
			      break;
		      } 
		     }	
		}
		}
		else{
			LogApp.Logd(TAG,"Error: an_InputEkg : isAligning == true");
		}
	}

	/**
	 * EWMA update; the first beat only sets mean and previous value, leaving the delta at its
	 * floor or calibration value.
	 */
	private void updateQRA(int QRamp) {		
		if (window_count > 1){ 
			QRA_dMean = EWMA_KEEP_WEIGHT * QRA_dMean + (1-EWMA_KEEP_WEIGHT) * QRamp;
			QRA_dDelta = EWMA_KEEP_WEIGHT * QRA_dDelta + (1-EWMA_KEEP_WEIGHT) * Math.abs(QRamp - QRA_prev);
			QRA_prev = QRamp;
		 }
		 else{ 
			 QRA_dMean = QRamp;
			 QRA_prev  = QRamp;
		 }
		
		 if (QRA_dDelta < MIN_QRA_DELTA) {
			 QRA_dDelta = MIN_QRA_DELTA;
		 }
	}
	/**
	 * Inverse of updateQRA: old mean = (mean - 0.2 * x) / 0.8, so 42 after a value of 50 goes back
	 * to 40.
	 */
	private void undoUpdateQRA( int QRamp, int prev_QRamp ) {
		if (window_count > 1){ 
			QRA_dMean = ( QRA_dMean - (1-EWMA_KEEP_WEIGHT) * QRamp ) / EWMA_KEEP_WEIGHT;
			QRA_dDelta = ( QRA_dDelta - (1-EWMA_KEEP_WEIGHT) * Math.abs( QRamp - prev_QRamp ) ) / EWMA_KEEP_WEIGHT;
			QRA_prev = QRamp;
		 }
		 else{ 
			 QRA_dMean = QRamp;
			 QRA_prev  = QRamp;
		 }
		
		 if (QRA_dDelta < MIN_QRA_DELTA) {
			 QRA_dDelta = MIN_QRA_DELTA;
		 }
	}
	/**
	 * Scores closeness to the running mean in units of delta: mean 40, delta 4 and QR 48 lie 2
	 * deltas away and score (10 - 2) * 0.7 = 5.6; 10 or more deltas score 0. Before two stable
	 * beats it returns 4.55.
	 */
	private float getQRAScore(float QRamp) {		
		 if (window_count <= MIN_WINDOW_COUNT) {
			 return (9.1f * 0.5f);
		 }
		 
		 if (QRamp > QRA_dMean) { // linear normalization
			 QRamp -= QRA_dMean;
		 }
		 else {
			 QRamp = QRA_dMean - QRamp;
		 }
		 
		 if (QRamp >= (QRA_dDelta * 10)) {
			 return 0;
		 }
		 
		 return ((10.0f - (QRamp / QRA_dDelta)) * QRA_SCORE_WEIGHT);
	}

	/**
	 * Same EWMA scheme as updateQRA for the RS amplitude.
	 */
	private void updateRSA(int RSamp){	
		if (window_count > 1){ 
			RSA_dMean = EWMA_KEEP_WEIGHT * RSA_dMean + (1-EWMA_KEEP_WEIGHT) * RSamp;
			RSA_dDelta = EWMA_KEEP_WEIGHT * RSA_dDelta + (1-EWMA_KEEP_WEIGHT) * Math.abs(RSamp - RSA_prev);
			RSA_prev = RSamp;
		}
		else{ 
			RSA_dMean = RSamp;
			RSA_prev  = RSamp;
		}
		
		 if (RSA_dDelta < MIN_QRA_DELTA) {
			 RSA_dDelta = MIN_QRA_DELTA;
		 }
	}
	/**
	 * Inverse of updateRSA in the same way as undoUpdateQRA.
	 */
	private void undoUpdateRSA( int RSamp, int prev_RSamp ) {		
		if (window_count > 1){ 
			RSA_dMean = ( RSA_dMean - (1-EWMA_KEEP_WEIGHT) * RSamp ) / EWMA_KEEP_WEIGHT;
			RSA_dDelta = ( RSA_dDelta - (1-EWMA_KEEP_WEIGHT) * Math.abs( RSamp - prev_RSamp ) ) / EWMA_KEEP_WEIGHT;
			RSA_prev = RSamp;
		}
		else{ 
			RSA_dMean = RSamp;
			RSA_prev  = RSamp;
		}
		
		 if (RSA_dDelta < MIN_QRA_DELTA) {
			 RSA_dDelta = MIN_QRA_DELTA;
		 }
	}
	/**
	 * Same scoring as getQRAScore with the RS statistics.
	 */
	private float getRSAScore(float RSamp){	
		 if (window_count <= MIN_WINDOW_COUNT) {
			 return (9.1f * 0.5f);
		 }
		 
		 if (RSamp > RSA_dMean) {
			 RSamp -= RSA_dMean;
		 }
		 else {
			 RSamp = RSA_dMean - RSamp;
		 }
		 
		 if (RSamp >= RSA_dDelta * 10) {
			 return 0;
		 }
		 
		 return ((10.0f - (RSamp / RSA_dDelta)) * RSA_SCORE_WEIGHT);
	}

	/**
	 * Same EWMA scheme for the QS width in ms, with a floor of 4.
	 */
	private void updateQSW(int QSwidth){		
		if (window_count > 1){ 
			QSW_dMean = EWMA_KEEP_WEIGHT * QSW_dMean + (1-EWMA_KEEP_WEIGHT) * QSwidth;
			QSW_dDelta = EWMA_KEEP_WEIGHT * QSW_dDelta + (1-EWMA_KEEP_WEIGHT) * Math.abs(QSwidth - QSW_prev);
			QSW_prev = QSwidth;
		}
		else{ 
			QSW_dMean = QSwidth;
			QSW_prev  = QSwidth;
		}
		
		 if (QSW_dDelta < MIN_QSW_DELTA) {
			 QSW_dDelta = MIN_QSW_DELTA;
		 }
	}
	/**
	 * Inverse of updateQSW in the same way as undoUpdateQRA.
	 */
	private void undoUpdateQSW( int QSwidth, int prev_QSwidth ){		
		if (window_count > 1){ 
			QSW_dMean = ( QSW_dMean - (1-EWMA_KEEP_WEIGHT) * QSwidth ) / EWMA_KEEP_WEIGHT;
			QSW_dDelta = ( QSW_dDelta - (1-EWMA_KEEP_WEIGHT) * Math.abs(QSwidth - prev_QSwidth) ) / EWMA_KEEP_WEIGHT;
			QSW_prev = QSwidth;
		}
		else{ 
			QSW_dMean = QSwidth;
			QSW_prev  = QSwidth;
		}
		
		 if (QSW_dDelta < MIN_QSW_DELTA) {
			 QSW_dDelta = MIN_QSW_DELTA;
		 }
	}
	/**
	 * Width scoring with weight 1, so up to 10 points; 6.5 before two stable beats.
	 */
	private float getQSWScore(float QSwidth){		
		 if (window_count <= MIN_WINDOW_COUNT) {
			 return 6.5f;
		 }
		 
		 if (QSwidth > QSW_dMean) {
			 QSwidth -= QSW_dMean;
		 }
		 else {
			 QSwidth = QSW_dMean - QSwidth;
		 }
		 
		 if (QSwidth >= QSW_dDelta * 10) {
			 return 0;
		 }
		 
		 return ((10.0f - (QSwidth / QSW_dDelta)) * QSW_SCORE_WEIGHT);
	}

	/**
	 * Also adapts the interval window: the first interval sets RRI_min to half and RRI_max to 1.5
	 * times it, later ones average the old bounds with those targets, and both are clamped. A
	 * first interval of 800 ms gives 400 and 1200.
	 */
	private void updateRRI(int RRI){	
		RRI_window_count++;
		
		if (RRI_window_count > 1){ 
			RRI_dMean = EWMA_KEEP_WEIGHT * RRI_dMean + (1-EWMA_KEEP_WEIGHT) * RRI;
			RRI_dDelta = EWMA_KEEP_WEIGHT * RRI_dDelta + (1-EWMA_KEEP_WEIGHT) * Math.abs(RRI - RRI_prev);
			RRI_prev = RRI;
		}
		else{ 
			RRI_dMean = RRI;
			RRI_prev  = RRI;
		}
		
		if (RRI_dDelta < MIN_RRI_DELTA) {
			RRI_dDelta = MIN_RRI_DELTA;
		}
		
		if ( RRI_window_count == 1 ) {
			RRI_min = (int)( RRI / 2.0f ); 
			RRI_max = (int)( RRI * 1.5f ); 
		} 
		else if ( RRI_window_count > 1 ) {
			RRI_min = (int)( HALF * RRI_min + HALF * ( RRI / 2.0f ) );
			RRI_max = (int)( HALF * RRI_max + HALF * ( RRI * 1.5f ) ); 
		}
		
		if ( RRI_min > RRI_MIN_CLAMP_MAX ) {
			RRI_min = RRI_MIN_CLAMP_MAX;
		}
		if ( RRI_min < RRI_MIN_CLAMP_MIN ) {
			RRI_min = RRI_MIN_CLAMP_MIN;
		}
		if ( RRI_max > RRI_MAX_CLAMP_MAX ) { // 1500			    
			RRI_max = RRI_MAX_CLAMP_MAX;
		}
		if ( RRI_max < RRI_MAX_CLAMP_MIN ) { // 1000			    
			RRI_max = RRI_MAX_CLAMP_MIN;
		}			  
	}
	/**
	 * When more than one interval was counted, reverses the mean, delta and bound updates of the
	 * last one; then RRI_min moves 0.2 of the way toward a quarter of the mean and RRI_max toward
	 * 1.5 times the mean, and both are clamped.
	 */
	private void undoUpdateRRI( int RRI, int prev_RRI ) {	
		if (RRI_window_count > 1){ 
			RRI_dMean = ( RRI_dMean - (1-EWMA_KEEP_WEIGHT) * RRI ) / EWMA_KEEP_WEIGHT;
			RRI_dDelta = ( RRI_dDelta - (1-EWMA_KEEP_WEIGHT) * Math.abs( RRI - prev_RRI ) ) / EWMA_KEEP_WEIGHT;
			RRI_prev = RRI;
			RRI_min = (int)( ( RRI_min - HALF * (RRI/2) ) / HALF );
			RRI_max = (int)( ( RRI_max - HALF * (RRI*1.5) ) / HALF );
		}
		else{ 
			RRI_dMean = RRI;
			RRI_prev  = RRI;
		}
		
		RRI_window_count--;
		
		if (RRI_dDelta < MIN_RRI_DELTA) {
			RRI_dDelta = MIN_RRI_DELTA;
		}
		
		RRI_min = (int)( EWMA_KEEP_WEIGHT * RRI_min + ( 1-EWMA_KEEP_WEIGHT ) * RRI_dMean / 4.0f );
		if ( RRI_min > RRI_MIN_CLAMP_MAX ) {
			RRI_min = RRI_MIN_CLAMP_MAX;
		}
		if ( RRI_min < RRI_MIN_CLAMP_MIN ) { // 360			    
			RRI_min = RRI_MIN_CLAMP_MIN;
		}
		
		RRI_max = (int)( EWMA_KEEP_WEIGHT * RRI_max + RRI_dMean * 1.5 * ( 1-EWMA_KEEP_WEIGHT ) ); 
		if ( RRI_max > RRI_MAX_CLAMP_MAX ) { // 1500			    
			RRI_max = RRI_MAX_CLAMP_MAX;
		}
		if ( RRI_max < RRI_MAX_CLAMP_MIN ) { // 1000			    
			RRI_max = RRI_MAX_CLAMP_MIN;
		}				  
	}
	/**
	 * Returns 3.9 for an interval longer than RRI_max or before two interval updates; otherwise
	 * mean 800, delta 20 and interval 840 are 2 deltas away and score 8 * 0.6 = 4.8.
	 */
	private float getRRIScore(float RRI){		
		if ((RRI > RRI_max) || (RRI_window_count <= MIN_WINDOW_COUNT)){ 
		    return 3.9f; 
		}
		
		 if (RRI > RRI_dMean) {
			 RRI -= RRI_dMean;
		 }
		 else {
			 RRI = RRI_dMean - RRI;
		 }
		 
		 if (RRI >= RRI_dDelta * 10) {
			 return 0;
		 }
		 
		 return ((10.0f - (RRI / RRI_dDelta)) * RRI_SCORE_WEIGHT);
	 }
	
	/**
	 * True while a complex is in progress, which keeps those samples out of the baseline.
	 */
	private boolean an_isOnPeak(){
	    if (QRS_status == 0) {
	    	return false;
	    }
	    else {
	    	return true;
	    }
	}
	private boolean an_isInit(){
		return Init_flag;
	}
	/**
	 * Five-point derivative centred on n: a ramp rising 1 per sample gives -2(n-2) - (n-1) + (n+1)
	 * + 2(n+2) = 10, so slopes are ten times the per-sample change. Needs n-2 and n+2 to exist.
	 */
	private int slopeOfN(int n){
	    return (-2 * ekgList[n-2] - ekgList[n-1] + ekgList[n+1] + 2 * ekgList[n+2]);
	}
	/**
	 * Same derivative on the calibration samples.
	 */
	private int slopeOfN_Cal(int n){
	    return (-2 * calEkgList[n-2] - calEkgList[n-1] + calEkgList[n+1] + 2 * calEkgList[n+2]);
	}
	
	private void hf_Reset() {
		numOfRR = 0;
		
		hr_instant_avg = 0;
		hr_instant_sum=0;
		
		sumRR = 0.0f;
		sqrSumRR = 0.0f;
		
   		if (hr_buf != null) {
            for (int i = 0; i < hr_buf.length; i++) {
                hr_buf[i] = 0;
            }
        }
	}	
	/**
	 * Adds one interval in ms: the instant rate is 60000 / RRI, so 800 ms gives 75. No average is
	 * published for the first 3 intervals; from the 4th to the 20th it averages all of them, then
	 * the ring keeps the last 20.
	 */
	private void hf_InputData(int RRI) {
		numOfRR++;
		if (numOfRR <= 0) {
			return;
		}	
		
		int hr = 60000 / RRI;
		int hr_index = (numOfRR-1) % HR_BUF_SIZE;
		
		if (numOfRR < HR_MIN_COUNT) {
			hr_instant_sum += hr;
			hr_buf[hr_index] = hr;
		}
		else if (numOfRR == HR_MIN_COUNT) {
			hr_instant_sum += hr;
			hr_buf[hr_index] = hr;
			
			hr_instant_avg = hr_instant_sum / numOfRR; 
		}
		else if (numOfRR > HR_MIN_COUNT) {
			if (numOfRR <= HR_BUF_SIZE) {
				hr_instant_sum += hr;
				hr_buf[hr_index] = hr;
				
				hr_instant_avg = hr_instant_sum / numOfRR;
			}
			else {
				hr_instant_sum -= hr_buf[hr_index];
				hr_instant_sum += hr;
				hr_buf[hr_index] = hr;
				
				hr_instant_avg = hr_instant_sum / HR_BUF_SIZE; 
			}				
		}
		
		sumRR += RRI;
		sqrSumRR += (RRI*RRI);
	}
	/**
	 * Rebuilds the counts and sums from the positive entries of RRIList after one was removed, and
	 * refills the ring with up to 20 of the newest rates; when all entries are positive the newest
	 * lands in slot (numOfRR - 1) % 20, as hf_InputData would have used.
	 */
	private void hf_recheckRRI() {		
		numOfRR = 0;
		sumRR = 0.0f;
		sqrSumRR = 0.0f;
		hr_instant_sum = 0;
		for (int i = RRI_index; i >= 0; i--) {
			if (RRIList[i] > 0) {
				numOfRR++;
				sumRR += RRIList[i];
				sqrSumRR += (RRIList[i]*RRIList[i]);
			}
		}

		int buf_count = 0;
		for (int i = RRI_index; i >= 0; i--) {
			if (RRIList[i] > 0) {
				buf_count++;
 			    
				int index = (numOfRR - (RRI_index-i) -1) % HR_BUF_SIZE;
				hr_buf[index] = 60000/RRIList[i];
				hr_instant_sum += 60000/RRIList[i];
				
				if (buf_count >= HR_BUF_SIZE) {
					break;
				}
			}
		}
	}	
	public static int hf_GetInstantHeartBeat() {
		return hr_instant_avg;
	}
	/**
	 * Mean heart rate from rrBuf over the first duration seconds: values under 360 ms, which
	 * include the markers, or outside the mean plus or minus 160 ms are ignored; mean 800 keeps
	 * 641 to 959 ms, and 60000 / mean gives beats per minute. One interval is used directly.
	 */
	private static int hf_GetAvgHeartBeat(int duration) {
		if (numOfRR <= 0) { 
			return 0;
		}
		if (numOfRR == 1) { 
			return (int) (60000 / sumRR);
		}
		
		float mean = sumRR / numOfRR;
		
		int stdev = (int) Math.sqrt((sqrSumRR - numOfRR * mean * mean) / (numOfRR - 1)); 	  		
		int max_diff = stdev * 2; 
		if (max_diff < MAX_DIFF_MIN) { // 160
			max_diff = MAX_DIFF_MIN;
		}
		else if (max_diff > MAX_DIFF_MAX) { // 160
			max_diff = MAX_DIFF_MAX;
		}
		int ulimit = (int) (mean + max_diff);
		int dlimit = (int) (mean - max_diff);
				
		float Sum = 0.0f;
		int n = 0;
		for (int i = 0; i <= eRR_ri && i < duration * SAMPLES_PER_SECOND; i++) {
			int RRI = rrBuf[i];
			if (RRI < RRI_MIN_CLAMP_MIN){ // 360
				continue;
			}
			if ( (RRI > dlimit) && (RRI < ulimit) ) { 
				Sum += RRI;
				n++;
			}
		}
		
		float meanRR = Sum / n;
		return (int)(60000 / meanRR);
	}
	/**
	 * Sample standard deviation of the rrBuf intervals kept by the same filter as
	 * hf_GetAvgHeartBeat: 780, 800 and 820 give sqrt(800 / 2) = 20 ms. Needs at least two counted
	 * intervals.
	 */
	private static int hf_GetSDNN(int duration) {		
	  if (numOfRR <= 1) { 
		  return 0;
	  }
	  
	  float mean = sumRR / numOfRR;
		
	  int stdev = (int) Math.sqrt((sqrSumRR - numOfRR * mean * mean) / (numOfRR - 1)); 	  		
	  int max_diff = stdev * 2; 
	  if (max_diff < MAX_DIFF_MIN) { // 160
		  max_diff = MAX_DIFF_MIN;
	  }
	  else if (max_diff > MAX_DIFF_MAX) { // 160
		  max_diff = MAX_DIFF_MAX;
	  }
	  int ulimit = (int) (mean + max_diff);
	  int dlimit = (int) (mean - max_diff);
	   	  
	  float Sum = 0.0f;
	  float SqSum = 0.0f;
	  int n = 0;
	  for (int i = 0; i <= eRR_ri && i <= duration * SAMPLES_PER_SECOND; i++) { 
		  int RRI = rrBuf[i];
		  if (RRI < RRI_MIN_CLAMP_MIN){ // 360
			  continue;
		  }
		  if ( (RRI > dlimit) && (RRI < ulimit) ) {
			  Sum += RRI;
			  SqSum += (RRI * RRI);
			  n++;
		  }		  
	  }
	  
	  float meanRR = Sum / n;
	  int sdnn = (int) Math.sqrt((SqSum - n * meanRR * meanRR) / (n - 1)); 
	  return sdnn;			
	}
	/**
	 * Agility index: half a heart-rate score plus half an SDNN score. The heart-rate score is 100
	 * from 40 to 45 bpm and falls piecewise to 15 at 120 and beyond, 70 bpm giving 75 - 5 * 15 / 7
	 * = 65 in integer arithmetic; below 40 it drops about 8.5 points per beat down to 15.
	 */
	private static int hf_GetIndex(int heart_rate, int sdnn, int age, int duration) {
		int hr_score = 0;
		int hr_score100 = 45;
		
		int hr_min = 40;
		int hr_max = 120;
		int hr_scoreAPLUS = 55;
		int hr_scoreA = 65;
		int hr_scoreBPLUS = 72;
		int hr_scoreB = 90;
		int hr_scoreCPLUS = 100;
		int hr_scoreC = 120;		
	  
		  if (heart_rate < hr_min){
		    if ((hr_min - heart_rate) >= 10){
		      hr_score = 15;
		    }
		    else{
		      hr_score = 100 - (Math.abs(heart_rate - hr_min) * (100-15) / 10);
		    }
		  }
		  else if (heart_rate > hr_max){
		      hr_score = 15;
		  }
		  else if ((heart_rate >= hr_min) && (heart_rate <= hr_score100)){
			  hr_score =  100;
		  }
		  else if ((heart_rate > hr_score100) && (heart_rate <= hr_scoreAPLUS)){ 
		      hr_score = 100 - (Math.abs(heart_rate - hr_score100) * (100-90) / (hr_scoreAPLUS - hr_score100));			     
		  }
		  else if ((heart_rate > hr_scoreAPLUS) && (heart_rate <= hr_scoreA)){ 
		      hr_score = 90 - (Math.abs(heart_rate - hr_scoreAPLUS) * (90-75) / Math.abs(hr_scoreA - hr_scoreAPLUS));			     
		  }
		  else if ((heart_rate > hr_scoreA) && (heart_rate <= hr_scoreBPLUS)){ 
			  hr_score = 75 - (Math.abs(heart_rate - hr_scoreA) * (75-60) / Math.abs(hr_scoreBPLUS - hr_scoreA));	
		  }
		  else if ((heart_rate > hr_scoreBPLUS) && (heart_rate <= hr_scoreB)){ 
			  hr_score = 60 - (Math.abs(heart_rate - hr_scoreBPLUS) * (60-45) / Math.abs(hr_scoreB - hr_scoreBPLUS));	
		  }
		  else if ((heart_rate > hr_scoreB) && (heart_rate <= hr_scoreCPLUS)){ 
			  hr_score = 45 - (Math.abs(heart_rate - hr_scoreB) * (45-30) / Math.abs(hr_scoreCPLUS - hr_scoreB));	
		  }
		  else if ((heart_rate > hr_scoreCPLUS) && (heart_rate <= hr_scoreC)){ 
			  hr_score = 30 - (Math.abs(heart_rate - hr_scoreCPLUS) * (30-15) / Math.abs(hr_scoreC - hr_scoreCPLUS));	
		  }
		  else if ((heart_rate > hr_scoreC) && (heart_rate <= hr_max)){ 
		      hr_score = 15;			     
		  }
		  
		  //sdnn score
		  //sdnn_ideal(age)
		  int sdnn_score = 0;
		  // The SDNN score is 60 at the age's avg value, rising linearly to 95 at good and falling
		  // to 15 at bad, clamped to 0..100. At age 40 (avg 38, good 54), SDNN 46 scores 60 + 35 *
		  // 8 / 16 = 77, and with a heart-rate score of 65 the index is 71.
		  int avg = 0;
		  int bad = 0;
		  int good = 0;
		  int scoreOfAVG = 60;
		  
		  if (age > 70){
		    age = 70;
		    avg = AVG_OVER70;
		    bad = BAD_OVER70;
		    good = GOOD_OVER70;
		  }
		  else{
		    avg = (int) (AVG_INTERCEPT + (age-AVG_INITAGE) * AVG_SLOPE);
		    bad = (int) (BAD_INTERCEPT + (age-BAD_INITAGE) * BAD_SLOPE);
		    good = (int) (GOOD_INTERCEPT + (age-GOOD_INITAGE) * GOOD_SLOPE);
		  }
		    
		  if (sdnn == avg){
		     sdnn_score = scoreOfAVG;
		  }
		  if (sdnn > avg){
		    sdnn_score = scoreOfAVG + (Math.abs(95-scoreOfAVG) * Math.abs(sdnn - avg)) / Math.abs(good - avg);
		  }
		  else{
		    sdnn_score = scoreOfAVG - (Math.abs(15-scoreOfAVG) * Math.abs(sdnn - avg)) / Math.abs(bad - avg);
		  }
		  if (sdnn_score < 0){
			sdnn_score = 0;
		  }
		  else if (sdnn_score > 100){
			sdnn_score = 100;
		  }
		    
		  return (int)(hr_score * hr_weight + sdnn_score * sdnn_weight); 
	}
	/**
	 * ANS age from SDNN: above the avg value each unit takes 10 / (good - avg) years off, capped
	 * at 1.0902913 per unit; below it the same with bad adds years. At age 40 (avg 38, good 54,
	 * bad 22) SDNN 46 gives 40 - 8 * 0.625 = 35 and SDNN 30 gives 45. Beyond good the first 10
	 * years apply and then a quarter rate; results stop at 10.
	 */
	private static int hf_GetAnsAge(int sdnn, int age, int duration) {
	    int avg = 0;
	    int bad = 0;
	    int good = 0;
		
		if (age > 70){
		  age = 70;
		  avg = AVG_OVER70;
		  bad = BAD_OVER70;
		  good = GOOD_OVER70;
		}
		else{
		  avg = (int) (AVG_INTERCEPT + (age-AVG_INITAGE) * AVG_SLOPE);
		  bad = (int) (BAD_INTERCEPT + (age-BAD_INITAGE) * BAD_SLOPE);
		  good = (int) (GOOD_INTERCEPT + (age-GOOD_INITAGE) * GOOD_SLOPE);
		}

		int physicAge = 0;	  
		if(sdnn == avg){
		  physicAge = age;
		}
		else if(sdnn > avg){ 
		  float younger_range = 10; 
		  float age_per_sdnn = younger_range/Math.abs(good - avg);
		  if (age_per_sdnn > Math.abs(AVG_SLOPE)){
			 age_per_sdnn = Math.abs(AVG_SLOPE); 
		  }
		  if (sdnn <= good){
		    physicAge = age - (int)(Math.abs(sdnn - avg) * age_per_sdnn);
		  }
		  else{
			float over_young_multi = 0.25f;
			float over_value = (sdnn - good);
		    physicAge = (int)( (age - younger_range) - over_young_multi * age_per_sdnn * over_value );
		  }
		}
		else{ 
		  float older_range = 10;
		  float age_per_sdnn = older_range/Math.abs(bad - avg);
		  if (age_per_sdnn > Math.abs(AVG_SLOPE)){
			 age_per_sdnn = Math.abs(AVG_SLOPE); 
		  }
		  physicAge = (int)( age + ( Math.abs( sdnn - avg ) * age_per_sdnn ) );
		}
		
		if ( physicAge < 10 ) {
			physicAge = 10;
		}
		return physicAge;
	}
	/**
	 * Computes all results from the current rrBuf and sums; SDNN must come before ANS age and the
	 * index, which use it. Coaching analyses the last 180 s backwards, otherwise the first
	 * duration seconds; the remaining lines only log.
	 */
	public static void doMeasureResult(boolean isMale, int age, int duration, boolean isCoaching) {
		result_BPM = hf_GetAvgHeartBeat(duration);
		result_SDNN = hf_GetSDNN(duration);
		result_ANS_Age = hf_GetAnsAge(result_SDNN, age, duration);
		result_Agility = hf_GetIndex(result_BPM, result_SDNN, age, duration);

		if (isCoaching) {
			hf_FFT(180, true);
		}
		else {
			hf_FFT(duration, false);
		}
		
		LogApp.Logd(TAG,"--------- ECG Measure Result ---------");
		LogApp.Logd(TAG,"BPM     : "+getResult_BPM());
		LogApp.Logd(TAG,"SDNN    : "+getResult_SDNN());
		LogApp.Logd(TAG,"ANS Age : "+getResult_ANS_Age());
		LogApp.Logd(TAG,"Agility :" +getResult_Agility());
		LogApp.Logd(TAG,"VLF     : "+getResult_VLF());
		LogApp.Logd(TAG,"LF      : "+getResult_LF());
		LogApp.Logd(TAG,"HF      : "+getResult_HF());
		float agedLF = getAlignLF(getResult_LF(), isMale, age);
		float agedHF = getAlignHF(getResult_HF(), isMale, age);
		LogApp.Logd(TAG,"aged LF : "+agedLF);
		LogApp.Logd(TAG,"aged HF : "+agedHF);
		switch(getEmotionStatus(agedLF, agedHF)) {
		case EkgRR.EMOSTATUS_BALANCED:
			LogApp.Logd(TAG,"Emotion status : Balanced");
			break;
		case EkgRR.EMOSTATUS_EXCITABLE:
			LogApp.Logd(TAG,"Emotion status : Excitable");
			break;
		case EkgRR.EMOSTATUS_PASSIVE:
			LogApp.Logd(TAG,"Emotion status : Passive");
			break;
		case EkgRR.EMOSTATUS_PESSIMISTIC:
			LogApp.Logd(TAG,"Emotion status : Pessimistic");
			break;
		case EkgRR.EMOSTATUS_ANXIOUS:
			LogApp.Logd(TAG,"Emotion status : Anxious");
			break;
		default:
			break;
		}
	}
	public static int getResult_BPM() {
		return result_BPM;
	}
	public static int getResult_SDNN() {
		return result_SDNN;
	}
	public static int getResult_ANS_Age() {
		return result_ANS_Age;
	}
	public static int getResult_Agility() {
		return result_Agility;
	}
	/**
	 * Frequency analysis of the intervals: picks them with the same filter as the heart-rate
	 * result, up to duration seconds' worth, fits a natural cubic spline through (start time,
	 * interval), resamples it evenly to a power-of-two length, removes the line from first toward
	 * last point, applies a Hann window, takes a real FFT and integrates power over 0-0.04,
	 * 0.04-0.15 and 0.15-0.4 Hz.
	 */
	private static void hf_FFT(int duration, boolean isBackward) {

		hf_VLF = 0;
		hf_LF = 0;
		hf_HF = 0;
		
		// Fewer than two counted intervals leave all three powers at 0.
		if (numOfRR <= 1) { 
			return;
		}
		
		float mean = sumRR / numOfRR;			
		int stdev = (int) Math.sqrt((sqrSumRR - numOfRR * mean * mean) / (numOfRR - 1)); 	  		
		int max_diff = stdev * 2; 
		if (max_diff < MAX_DIFF_MIN) { 
			max_diff = MAX_DIFF_MIN;
		}
		else if (max_diff > MAX_DIFF_MAX) { 
			max_diff = MAX_DIFF_MAX;
		}	    
		int ulimit = (int) (mean + max_diff);	   	  
		int dlimit = (int) (mean - max_diff);

		int RRIListLength = duration*SAMPLES_PER_SECOND;
		int[] RRIList = new int[RRIListLength];
		int rr_ri = 0;
		int RRI_sum = 0;
		  
		// Backward mode walks from the newest sample, so RRIList holds the newest interval first;
		// both modes stop before the kept intervals exceed duration * 1000 ms.
		if (isBackward) { //get RRI from duration*SAMPLES_PER_SECOND back
			int endPos = eRR_ri + 1 - duration*SAMPLES_PER_SECOND;
			if (endPos < 0) { 
				endPos = 0;
			}
			for (int i = eRR_ri; i >= endPos; i--) {
				int RRI = rrBuf[i];	      
				if (RRI < RRI_MIN_CLAMP_MIN){ // 360
					continue;
				}
			      
				if ( (RRI > dlimit) && (RRI < ulimit) ) { 
					RRIList[rr_ri] = RRI;
					rr_ri++;
					RRI_sum += RRI; 
					
					if (RRI_sum > duration*1000) { // get RRI until duration sec
						RRI_sum -= RRI;
						rr_ri--;
						break;
				    }
				}
			}	    
		}
		else { //get RRI from start
			for (int i = 0; i <= eRR_ri && i < duration*SAMPLES_PER_SECOND; i++) {
				int RRI = rrBuf[i];
				if (RRI < RRI_MIN_CLAMP_MIN){ // 360
					continue;
				}
				
				if ( (RRI > dlimit) && (RRI < ulimit) ) { 
					RRIList[rr_ri] = RRI;
					rr_ri++;
					RRI_sum += RRI; 
					
					if (RRI_sum > duration*1000) { // get RRI until duration sec
						RRI_sum -= RRI;
						rr_ri--;
						break;
				    }
				}
			}
		}
		
		// A spline needs at least two intervals; with fewer the powers stay 0.
		if (rr_ri <= 1) {
			return;
		}
		int data_num = rr_ri;		
		float[] x = new float[data_num];
		float[] y = new float[data_num];   
		
		/*============Spline=start============*/
	    float X_sum = 0.0f;
	    // x is the time in ms at which each interval starts, so 800, 820 and 790 give knots at 0,
	    // 800 and 1620.
	    for (int i = 0; i < data_num; i++)
	    {
	        x[i] = X_sum;
	        y[i] = RRIList[i];
	        X_sum += RRIList[i];
	    }
	    int spline_NUM = rr_ri - 1; //data(at least 2) Num = spline_NUM + 1 

	    float[] a = new float[spline_NUM + 1];
	    for (int i = 0; i < spline_NUM + 1; i++)
	    {
	        a[i] = y[i];
	    }
	    float[] b = new float[spline_NUM];
	    float[] d = new float[spline_NUM];

	    float[] h = new float[spline_NUM];
	    for (int i = 0; i < spline_NUM; i++)
	    {
	        h[i] = x[i + 1] - x[i];
	    }

	    // Natural cubic spline: the tridiagonal system is solved forward with l, u and z and
	    // back-substituted for c, with c zero at both ends, then b and d follow per segment.
	    float[] alpha = new float[spline_NUM];
	    for (int i = 1; i < spline_NUM; i++)
	    {
	        alpha[i] = 3.0f / h[i] * (a[i + 1] - a[i]) - 3.0f / h[i - 1] * (a[i] - a[i - 1]);
	    }

	    float[] c = new float[spline_NUM + 1];
	    float[] l = new float[spline_NUM + 1];
	    float[] u = new float[spline_NUM + 1];
	    float[] z = new float[spline_NUM + 1];
	    l[0] = 1;
	    u[0] = 0;
	    z[0] = 0;
	    for (int i = 1; i < spline_NUM; i++) {
	        l[i] = 2 * (x[i + 1] - x[i - 1]) - h[i - 1] * u[i - 1];
	        u[i] = h[i] / l[i];
	        z[i] = (alpha[i] - h[i - 1] * z[i - 1]) / l[i];
	    }
	    l[spline_NUM] = 1;
	    z[spline_NUM] = 0;
	    c[spline_NUM] = 0;    
	    for (int i = spline_NUM - 1; i >= 0; i--) {
	        c[i] = z[i] - u[i] * c[i + 1];
	        b[i] = (a[i + 1] - a[i]) / h[i] - h[i] * (c[i + 1] + 2 * c[i]) / 3;
	        d[i] = (c[i + 1] - c[i]) / (3 * h[i]);
	    }
	    
	    // FFT length: floor(log2(duration * 4) + 1) as a power of two, so 60 s gives 2^8 = 256 and
	    // 180 s gives 2^10 = 1024.
	    int nc = (int) ((Math.log(duration*4) / Math.log(2) + 1));
	    nc = 1 << nc;

	    LogApp.Logd(TAG,"FFT : nc : "+nc+", RRI_sum : "+RRI_sum);
	    
	    // Spreads the nc points over the total interval time: 256 points over 60000 ms give about
	    // 4.27 per second, one every 234 ms.
	    float sample_rate = nc / (RRI_sum / 1000.0f);
	    float sample_interval = 1000.0f / sample_rate;    
	    LogApp.Logd(TAG,"FFT : sample_rate : "+sample_rate+", sample_interval : "+sample_interval);
	    
  
	    float sample_index = 0.0f;
	    float []resampledRRI = new float[nc];    
	    float []window = new float[nc];
	    
	    int resample_index = 0;
	    int spline = 0;
	    // Evaluates the current segment at each sample time and moves to the next segment once
	    // time passes its end knot; stops at the last segment or after nc points, so fewer than nc
	    // points can be filled.
	    while ( spline < spline_NUM && resample_index < nc )
        {
  
            float m = sample_index - x[spline];
            float point_Y = a[spline] + b[spline] * m + c[spline] * m * m + d[spline] * m * m * m;
	        resampledRRI[resample_index] = point_Y;
	        
	        // Hann factor over nc + 1 positions, so neither end weight is exactly 0.
	        float windowFactor = (float)(0.5 - 0.5 * Math.cos((2.0f * Math.PI * (resample_index + 1)) / (nc+1)));
	        window[resample_index] = windowFactor;
	        sample_index += sample_interval;
	        
	        if ( sample_index > x[spline+1] )
            {
                spline++;
            }      
	        
            resample_index++;
        }
	    
	    if (resample_index <= 1) {
			return;
		}
	    
	    //Detrend
	    float DCterm = resampledRRI[0];
        // Removes the straight line from the first point toward the last and then windows; the
        // points past resample_index are set to 0 below as zero padding.
        float DataSlope = ((resampledRRI[resample_index-1] - DCterm) / resample_index);
        for (int i = 0; i < resample_index; i++)
        {  
        	resampledRRI[i] = resampledRRI[i] - DCterm;
        	resampledRRI[i] = resampledRRI[i] - (i * DataSlope); //Subtract the linear trend
        	resampledRRI[i] = resampledRRI[i] * window[i]; //Hanning Window
        	System.out.println( "resampledRRI["+i+"] : "+ resampledRRI[i]);
        }
 
        for ( ; resample_index < nc; resample_index++ ) 
        {
        	resampledRRI[resample_index] = 0;
        }
        
		/* *********** FFT Real forward **********/
        int n = nc;        
        int nOver2 = n / 2;

        LogApp.Logd(TAG,"1D real FFT of length n = " + n);
        FloatFFT_1D fft = new FloatFFT_1D(n);
        
        float[] finReal = new float[n];
        for (int i = 0; i < n; i++) {
        	finReal[i] = resampledRRI[i];
        }     
        // JTransforms packs the real FFT in place: for even n, element 2k holds the real and 2k+1
        // the imaginary part of bin k, except element 1, which holds the real part of bin n/2.
        fft.realForward(finReal);
          
        float[] real = new float[nOver2];
    	float[] imag = new float[nOver2];
    	for (int i = 0; i < n; i+= 2) {
    		real[i/2] = finReal[i];
    		imag[i/2] = finReal[i+1];
    	}
          
        float[] rrPower_buf = new float[n];
        for (int i = 0; i < n; i++) {
        	rrPower_buf[i] = 0;
        } 
        
		// Power per bin is |X|^2 / (n/2)^2 for the first n/2 bins; the upper half stays 0.
		for (int i = 0; i < n/2; i++) {
			rrPower_buf[i] = (float)( ( Math.pow(real[i], 2) + Math.pow(imag[i], 2) ) / nOver2 ) / nOver2;
		}
		
		// Bin width in Hz, sample_rate / n, turns the band edges into fractional bin positions: at
		// 4.27 per second and 256 points a bin is about 0.0167 Hz, so LF spans bins 2.4 to 9 and
		// HF 9 to 24.
		float delta_F = sample_rate / n; 
		float lb_VLF = 0.0f;
		float ub_VLF = 0.04f/delta_F;
		float lb_LF = 0.04f/delta_F;
		float ub_LF = 0.15f/delta_F;
		float lb_HF = 0.15f/delta_F;
		float ub_HF = 0.4f/delta_F;

        float sum_VLF = 0;
        // Trapezoid sum in bin units: the edges use values interpolated linearly at the fractional
        // band limits and the loop adds trapezoids between neighbouring bins inside the band; the
        // sum is not scaled by the bin width.
        float point_power = rrPower_buf[(int)lb_VLF] + (rrPower_buf[(int)lb_VLF+1] - rrPower_buf[(int)lb_VLF]) * (lb_VLF - (int)lb_VLF);
        sum_VLF += (point_power + rrPower_buf[(int)lb_VLF+1])/2.0f;
        point_power = rrPower_buf[(int)ub_VLF] + (rrPower_buf[(int)ub_VLF+1] - rrPower_buf[(int)ub_VLF]) * (ub_VLF - (int)ub_VLF);
        sum_VLF += (rrPower_buf[(int)ub_VLF] + point_power)/2.0f; 
        for (int i = (int)lb_VLF + 1; i < (int)ub_VLF - 1; i++) {
        	sum_VLF += (rrPower_buf[i] + rrPower_buf[i+1])/2.0f;
        }
        
        float sum_LF = 0;
        point_power = rrPower_buf[(int)lb_LF] + (rrPower_buf[(int)lb_LF+1] - rrPower_buf[(int)lb_LF]) * (lb_LF - (int)lb_LF);
        sum_LF += (point_power + rrPower_buf[(int)lb_LF+1])/2.0f; 
        point_power = rrPower_buf[(int)ub_LF] + (rrPower_buf[(int)ub_LF+1] - rrPower_buf[(int)ub_LF]) * (ub_LF - (int)ub_LF);
        sum_LF += (rrPower_buf[(int)ub_LF] + point_power)/2.0f; 
        for (int i = (int)lb_LF + 1; i < (int)ub_LF - 1; i++) { 
        	sum_LF += (rrPower_buf[i] + rrPower_buf[i+1])/2.0f;
        }
        
        float sum_HF = 0;
        point_power = rrPower_buf[(int)lb_HF] + (rrPower_buf[(int)lb_HF+1] - rrPower_buf[(int)lb_HF]) * (lb_HF - (int)lb_HF);
        sum_HF += (point_power + rrPower_buf[(int)lb_HF+1])/2.0f;
        point_power = rrPower_buf[(int)ub_HF] + (rrPower_buf[(int)ub_HF+1] - rrPower_buf[(int)ub_HF]) * (ub_HF - (int)ub_HF);
        sum_HF += (rrPower_buf[(int)ub_HF] + point_power)/2.0f;
        for (int i = (int)lb_HF + 1; i < (int)ub_HF - 1; i++) {
        	sum_HF += (rrPower_buf[i] + rrPower_buf[i+1])/2.0f;
        }
        hf_VLF = sum_VLF;
        hf_LF = sum_LF;
        hf_HF = sum_HF;        
	}	
	public static float getResult_VLF() {
		return hf_VLF;
	}
	public static float getResult_LF() {
		return hf_LF;
	}
	public static float getResult_HF() {
		return hf_HF;
	}
	/**
	 * Natural log of the LF power (Math.log divided by the log of e) minus a sex-specific linear
	 * function of age; a power of 0 maps to 0.
	 */
	public static float getAlignLF(float b_LF, boolean isMale, int age) {
		if (b_LF == 0) { 
			return 0;
		}	
		if (isMale) {
			return (float) ( (float) Math.log(b_LF)/Math.log(2.71828182845904) - (6.92 - 0.038*age) ); 
		}
		else {
			return (float) ( (float) Math.log(b_LF)/Math.log(2.71828182845904) - (7.22 - 0.045*age) );
		}
	}
	/**
	 * Same as getAlignLF with the HF coefficients.
	 */
	public static float getAlignHF(float b_HF, boolean isMale, int age) {
		if (b_HF == 0) { 
			return 0;
		}	
		if (isMale) {
			return (float) ( (float) Math.log(b_HF)/Math.log(2.71828182845904) - (5.25 - 0.022*age) ); 
		}
		else {
			return (float) ( (float) Math.log(b_HF)/Math.log(2.71828182845904) - (6.32 - 0.037*age) );
		}
	}
	/**
	 * Maps aligned LF to an x coordinate with 0 at the centre; values beyond plus or minus 5 are
	 * clamped.
	 */
	public static float getEmotionMap_X(float aligned_LF, float map_width) {
		return (map_width/2) + gp_limitLHFInsideEmotionMap(aligned_LF) * (map_width / EMAP_RANGE); 	
	}
	/**
	 * Same for aligned HF on y, subtracted so that a positive HF gives a y smaller than the
	 * centre.
	 */
	public static float getEmotionMap_Y(float aligned_HF, float map_height) {
		return (map_height/2) - gp_limitLHFInsideEmotionMap(aligned_HF) * (map_height / EMAP_RANGE); 	
	}
	private static float gp_limitLHFInsideEmotionMap(float LHF) {
		float emotion_range = 5.0f;
  		if (LHF > emotion_range) {
  			LHF = emotion_range;
  		}
  		else if (LHF < -emotion_range) {
  			LHF = -emotion_range;
  		}
  		return LHF;	
	}
	/**
	 * Balanced inside radius 1.4, otherwise by quadrant: LF low with HF high passive, both low
	 * pessimistic, both high excitable, LF high with HF low anxious; (1, 1) lies 1.41 out and is
	 * excitable, and a point on an axis outside the radius is balanced.
	 */
	public static int getEmotionStatus(float aligned_LF, float aligned_HF) {
		if (Math.sqrt(aligned_LF*aligned_LF + aligned_HF*aligned_HF) < EMAP_COHERENCE_RADIUS) { 
  			return EkgRR.EMOSTATUS_BALANCED;
  		}
  		else if ((aligned_LF < 0) && (aligned_HF > 0)) { 
  			return EkgRR.EMOSTATUS_PASSIVE;
  		}
  		else if ((aligned_LF < 0) && (aligned_HF < 0)) { 
  			return EkgRR.EMOSTATUS_PESSIMISTIC;
  		}
  		else if ((aligned_LF > 0) && (aligned_HF > 0)) { 
  			return EkgRR.EMOSTATUS_EXCITABLE;
  		}
  		else if ((aligned_LF > 0) && (aligned_HF < 0)) { 
  			return EkgRR.EMOSTATUS_ANXIOUS;
  		}
  		else {
  			return EkgRR.EMOSTATUS_BALANCED;  // if normalization error, return balanced
  		}
	} 
	private void bf_Reset() {	
			bf_total_count = 0;
			bf_sum = 0;
		    bf_avg = 0;
	        bf_baseline = 0;
	        
	        if (bf_vArray != null) {
	            for (int i = 0; i < BF_WINDOW; i++) {
	                bf_vArray[i] = 0;
	            }
	        }
	}
	/**
	 * Fills the 800-sample ring first and sets the baseline to the first full average; afterwards
	 * it replaces the oldest value and adopts the new average only when it differs from the
	 * baseline by 8 or more, so a baseline of 100 stays through averages 93 to 107.
	 */
	private void bf_InputData(int ekg) {
			if (bf_total_count >= BF_WINDOW) {
				bf_total_count ++;
				
				int index = (bf_total_count-1) % BF_WINDOW;
				bf_sum -= bf_vArray[index];
				bf_vArray[index] = ekg;
				bf_sum += ekg;
					
				bf_avg = bf_sum / BF_WINDOW;
				if ((bf_avg - bf_baseline) >= BF_BASELINE_THRESH ||
					(bf_avg - bf_baseline) <= -BF_BASELINE_THRESH) {
					bf_baseline = bf_avg;
				}
			}
			else {
				bf_total_count ++;
				bf_vArray[bf_total_count-1] = ekg;
				bf_sum += ekg;
					
				if (bf_total_count == BF_WINDOW) {
					bf_avg = bf_sum / BF_WINDOW;
					bf_baseline = bf_avg;
				}
				
			}
	}
	/**
	 * 0 until the window is full, so early samples pass uncorrected.
	 */
	private int bf_GetBaseline() {
		if (bf_total_count < BF_WINDOW) {
			return 0;
		}
		else {
			return bf_baseline;
		}
	}
	private void ud_Reset() {
			ud_total_count = 0;
			ud_sum = 0;
		    ud_sqsum = 0;
		    ud_mean = 0.0f;
		    ud_stdev = 0.0f;
		    ud_tpoints = 0;
		    ud_signal_score = 0;
		    
		    ud_status = -1;
		    ud_level = 0;
		    
		    if (ud_vArray != null) {
		        for (int i = 0; i < UD_WINDOW; i++) {
		            ud_vArray[i] = 0;
		        }
		    }
		    
		    if (ud_nArray != null) {
		        for (int i = 0; i < UD_WINDOW; i++) {
		        	ud_nArray[i] = 0;
		        }
		    }
	}
	/**
	 * Keeps a 400-sample window of raw input with running sum and sum of squares, and counts
	 * turning points (local maxima or minima) in it. Once full, each value removes the turning
	 * point centred on the second-oldest sample, which loses its older neighbour, and adds one
	 * centred on the previous sample. Until then ud_stdev stays 0, so the status reads unusable.
	 */
	private void ud_InputData(int value) {  
	  ud_total_count++;
	    
	  int last1_index, last2_index, last3_index, curr_index;
	  int prev_index, prev2_index;
	  if (ud_total_count > UD_WINDOW) {
	    // ud_sum, ud_sqsum, ud_mean, ud_stdev
        int index = (ud_total_count - 1) % UD_WINDOW;
        ud_sum -= ud_vArray[index];
        ud_sum += value;
        ud_sqsum -= (ud_vArray[index] * ud_vArray[index]);
        ud_sqsum += (value * value);
        
        ud_vArray[index] = value;
        ud_mean = ud_sum / (float)UD_WINDOW;
        ud_stdev = (float) Math.sqrt((ud_sqsum - ud_mean * ud_mean * UD_WINDOW) / (UD_WINDOW-1));
        
        // ud_tpoints
        last1_index = ((ud_total_count - 1) % UD_WINDOW);
        last2_index = (ud_total_count % UD_WINDOW);
        last3_index = ((ud_total_count + 1) % UD_WINDOW);
        curr_index  = last1_index;
        prev_index  = ((ud_total_count - 2) % UD_WINDOW);
        prev2_index = ((ud_total_count - 3) % UD_WINDOW);
        
        if ((ud_nArray[last1_index] <= ud_nArray[last2_index]) && (ud_nArray[last2_index] > ud_nArray[last3_index])) {
          ud_tpoints -= 1;
        }
        else if ((ud_nArray[last1_index] >= ud_nArray[last2_index]) && (ud_nArray[last2_index] < ud_nArray[last3_index])) {
          ud_tpoints -= 1;
        }
        
        ud_nArray[curr_index] = value;
        if ((ud_nArray[curr_index] <= ud_nArray[prev_index]) && (ud_nArray[prev_index] > ud_nArray[prev2_index])) {
          ud_tpoints += 1;
        }
        else if ((ud_nArray[curr_index] >= ud_nArray[prev_index]) && (ud_nArray[prev_index] < ud_nArray[prev2_index])) {
          ud_tpoints += 1;
        }
	  }
	  else {
	    // ud_sum, ud_sqsum, ud_mean, ud_stdev
	    int index = ud_total_count-1;
        ud_vArray[index] = value;
        ud_sum += value;
        ud_sqsum += (value * value);
        
        // ud_tpoints
        ud_nArray[index] = value;
        if (ud_total_count >= 3) {
          if ((ud_nArray[index] <= ud_nArray[index-1]) && (ud_nArray[index-1] > ud_nArray[index-2])) {
            ud_tpoints += 1;
          }
          else if ((ud_nArray[index] >= ud_nArray[index-1]) && (ud_nArray[index-1] < ud_nArray[index-2])) {
            ud_tpoints += 1;
          }
        }
	  }
	}
	/**
	 * Turning points take precedence: over 110 in the window is noise, with the level reaching 1
	 * at 250; otherwise the deviation picks flat below 2, stable below 20 and large above,
	 * ud_level giving the position inside the band. A deviation of 11 is stable at level 0.5.
	 */
	private void ud_UpdateStatus() {	
		float stdev = ud_stdev;
		int noise = ud_tpoints;
		
		if (noise > UD_TPOINTS_LOW) {
		  ud_status = 0;
		  if (noise > UD_TPOINTS_HIGH) {
		    ud_level = 1;
		  }
		  else {
		    ud_level = (noise-UD_TPOINTS_LOW) / (float)(UD_TPOINTS_HIGH-UD_TPOINTS_LOW);
		  }
		}
		else if (stdev < UD_STDEV_LOW) {
		  ud_status = 0;
		  ud_level = (UD_STDEV_LOW - stdev) / UD_STDEV_LOW;
		}
		else if (stdev < UD_STDEV_HIGH) {
		  ud_status = 1;
		  ud_level = (stdev - UD_STDEV_LOW) / (UD_STDEV_HIGH-UD_STDEV_LOW);
		}
		else {
		  ud_status = 2;
		  if (stdev > UD_STDEV_MAX) {
			  ud_level = 1;
		  }
		  else {
			  ud_level = (stdev - UD_STDEV_HIGH) / (UD_STDEV_MAX-UD_STDEV_HIGH);
		  }
		}
	}
	private int ud_GetStatus() {
		return ud_status;
	}
	
	
	/**
	 * QR amplitude tracker for breathing: a running average keeping 0.9 per beat, a tracked range,
	 * and the positions of the last two R samples in QRABuf.
	 */
	private static int edr_QRAmax;
	private static int edr_QRAmin;
	private static float edr_QRAavg;
	
	private int edr_countR4Avg;
	private static int edr_prevR;
	private static int edr_currR;
	
	/**
	 * Hysteresis latches for edr_isInhale and the ramp state of edr_getBreathWithCallbackTime: 0
	 * idle, 1 inhaling, 2 exhaling.
	 */
	private static int edr_inhalelock;
	private static int edr_exhalelock;
	private static int edr_prevStatus;
	private static float edr_breathPercentage;
	
	/**
	 * Change in QR amplitude between two beats: -7 or less counts as falling (inhale), 4 or more
	 * as rising (exhale); a range under 5 reports no breathing.
	 */
	private static final int inhale_thresh = -7;
	private static final int exhale_thresh = 4;
	private static final int START_BREATH_THRESH = 5;
	
	private void edr_Reset()
	{
		edr_QRAmax = 0;
		edr_QRAmin = 1000;
		edr_countR4Avg = 0;
		
	    edr_inhalelock = 0;
	    edr_exhalelock = 0;
	    edr_prevStatus = 0;
	    edr_breathPercentage = 0;
	}
	/**
	 * Records an accepted beat's QR amplitude and position, updates the average keeping 0.9 and
	 * widens the range. A value more than twice the distance from average to the opposite end is
	 * an outlier: during the first 9 beats the end moves only to that bound, later it is ignored.
	 * With average 40 and minimum 30, a 70 early on sets the maximum to 60.
	 */
	private void edr_inputQRA( int value, int loc )
	{
		if (!isAligning) {
			QRABuf[loc] = value;
			
			edr_prevR = edr_currR;
		    edr_currR = loc;
		}
		
		edr_countR4Avg++;
		if (edr_countR4Avg <= 0) return;
		
		if (edr_countR4Avg == 1) {
          edr_QRAavg = value;
          edr_QRAmax = (int) edr_QRAavg;
          edr_QRAmin = (int) edr_QRAavg;
        }
        else {
          edr_QRAavg = 0.90f * edr_QRAavg + (1 - 0.90f) * value;
        }
        
        if (value > edr_QRAmax) {
          if (value - edr_QRAavg > 2 * (edr_QRAavg - edr_QRAmin)) {
            if (edr_countR4Avg < 10) {
              edr_QRAmax = (int) (edr_QRAavg + 2 * (edr_QRAavg - edr_QRAmin));
            }
          }
          else {
            edr_QRAmax = value;
          }
        }
        if (value < edr_QRAmin) {
          if (edr_QRAavg - value > 2 * (edr_QRAmax - edr_QRAavg)) {
            if (edr_countR4Avg < 10) {
              edr_QRAmin = (int) (edr_QRAavg - 2 * (edr_QRAmax - edr_QRAavg));
            }
          }
          else {
            edr_QRAmin = value;
          }
        }
	}
	/**
	 * Reverses edr_inputQRA for a replaced beat: clears its amplitude, points edr_prevR at the
	 * beat before it and edr_currR at its position, and inverts the 0.9 average; the range is left
	 * as is.
	 */
	private void edr_undoInputQRA( int value, int loc, int prev_loc )
	{
		if (!isAligning) {
			QRABuf[loc] = 0;
			
			edr_prevR = prev_loc;
		    edr_currR = loc;
		}
		
		edr_countR4Avg--;
        edr_QRAavg = (edr_QRAavg - (1 - 0.90f) * value) / 0.90f;
	}
	
	/**
	 * Classifies the latest beat by whether its amplitude is below average and how it changed from
	 * the previous beat. Below average, a fall of 7 or more is inhale, a rise of 4 or more is not
	 * and latches exhale, anything between stays inhale unless exhale was latched; above average
	 * the mirror holds, staying not inhale unless a fall of 7 or more latched inhale.
	 */
	private static boolean edr_isInhale() {
	    if ((edr_currR < 0) || ((edr_QRAmax - edr_QRAmin) < START_BREATH_THRESH))
	    {
	      return false;
	    }

	    int slope = 0;
	    if (edr_prevR >= 0)
	    {
	      slope = QRABuf[edr_currR] - QRABuf[edr_prevR];
	    }
	    
	    if (QRABuf[edr_currR] < edr_QRAavg)
	    {
	      edr_inhalelock = 0;       
	      if (slope <= inhale_thresh) // decreasing Q amplitude
	      {
	    	  return true;
	      }
	      else if (slope < exhale_thresh) 
	      {
	    	  if (edr_exhalelock != 1)
	    	  {
	    		  return true; // inhale already + 1st exhale
	    	  }
	    	  else
	    	  {
	    		  return false;
	    	  }
	      }
	      else
	      {
	    	  edr_exhalelock = 1;
	    	  return false;
	      }
	     }
	     else
	     {
	       edr_exhalelock = 0;
	       if (slope >= exhale_thresh) // increasing Q amplitude
	       {
	    	   return false;
	       }
	       else if (slope > inhale_thresh)
	       {
	         if (edr_inhalelock != 1)
	         {
	           return false;
	         }
	         else
	         {   
	    	     return true; // inhale already
	         }
	       }
	       else
	       {
	    	   edr_inhalelock = 1;
	    	   return true;
	       }
	     }
	}
	/**
	 * Turns inhale detection into a breathing fraction: inhale calls add callback_sec / inhale_sec
	 * from 0, capped at 1; later non-inhale calls subtract callback_sec / exhale_sec and return it
	 * negated until it reaches 0. With a 4 s inhale and 0.5 s calls it rises 0.125 per call.
	 */
	public static float edr_getBreathWithCallbackTime(float callback_sec, int inhale_sec, int exhale_sec) {
		  if (edr_isInhale()) {
			  switch(edr_prevStatus) {
				case 0:
					edr_breathPercentage = callback_sec / inhale_sec;
  					
					break;
				case 1:
					edr_breathPercentage += (callback_sec / inhale_sec);
  					
					break;
				case 2:
					edr_breathPercentage += (callback_sec / inhale_sec);
						
  					break;
  					
			  }
			  if (edr_breathPercentage > 1.0f) {
  					edr_breathPercentage = 1.0f;
  			  }
			  
			  edr_prevStatus = 1;
			  return edr_breathPercentage; //[0,1]
		  }
		  else {
			  switch(edr_prevStatus) {
			    case 0:
			    	edr_prevStatus = 0;
	     		    	  
			        edr_breathPercentage = 0;
			        return edr_breathPercentage;
  					
			    case 1:
				  edr_breathPercentage -= (callback_sec / exhale_sec); 		           
			  		  
			      if (edr_breathPercentage > 0) {
					  edr_prevStatus = 2;
					  return -edr_breathPercentage;
		    	  }
			      else {
			    	  edr_breathPercentage = 0;
    				  edr_prevStatus = 0;
		    	  
    				  return edr_breathPercentage;
		    	  }
  					
			    case 2:
					edr_breathPercentage -= (callback_sec / exhale_sec); 		           
			  		  
					if (edr_breathPercentage > 0) {
						edr_prevStatus = 2;
						return -edr_breathPercentage;
					}
					else {
						edr_breathPercentage = 0;
						edr_prevStatus = 0;
		    	  
						return edr_breathPercentage;
					}
					
  			  }
  		  }		
		  return 0;
	}
	/**
	 * Average QR amplitude, or 1 when it is not positive, so callers can divide by it.
	 */
	public static float getQRAmplitudeAvg(){
		if (edr_QRAavg <= 0) { //avoid divide by 0 error
			return 1;
		}
		else {
			return edr_QRAavg;
		}
	}
	
	// ----- Breathing Guide and Scorer Start ----- 
	public static boolean isBreathCycleFinished = false;
	/**
	 * Both set when an inhale phase scores 75 or more, and stay set until initBreathParam.
	 */
	public static boolean isBreathHit = false;
	public static boolean isCoachingInhalePass = false;
	
	/**
	 * Phase lengths in seconds; bGuideStatus and bGuideTime track the current phase and the time
	 * spent in it.
	 */
	private static int breathInhale = 0;
	private static int breathInhaleHold = 0;
	private static int breathExhale = 0;
	private static int breathExhaleHold = 0;
	private static int bGuideStatus = 0;
	private static float bGuideTime = 0;
	public static final int BREATH_STATUS_NONE = 0;   
	public static final int BREATH_STATUS_INHALE = 1;
	public static final int BREATH_STATUS_INHALEHOLD = 2;
	public static final int BREATH_STATUS_EXHALE = 3; 
	/**
	 * Inhale scoring ignores the first 0.8 s of the inhale phase.
	 */
	private static final float INHALE_DELAY = 0.8f;
	private static final int COACHING_INHALE_PASS_CRITERIA = 75;	
	/**
	 * Score keeper: time in the current scored phase, current and longest runs of detected inhale
	 * or exhale, and ScoringIsDone.
	 */
	private static float scoringTime = 0;
	private static float Conti_InhaleTime = 0;
	private static float Conti_ExhaleTime = 0;
	private static float Max_InhaleTime = 0;
	private static float Max_ExhaleTime = 0;
	private static int ScoringIsDone = 0; // 0 = hasn't started, 1 = inhale done, 2 = exhale done
	private static boolean isScoreShowed = false;
	/**
	 * The exhale run starts counting only after two inhale readings followed by a non-inhale one.
	 */
	private static boolean isExhaleScorerStarted = false;
	private static boolean isInhale = false;
	private static boolean prev_isInhale = false;
	private static boolean prev2_isInhale = false;
	
	/**
	 * Starts a breathing session: stores the phase lengths and clears the guide, the score keeper
	 * and the result flags; the guide begins in the exhale-hold phase.
	 */
	public static void initBreathParam(int inhale, int inhaleHold, int exhale, int exhaleHold) {
		breathInhale = inhale;
		breathInhaleHold = inhaleHold;
		breathExhale = exhale;
		breathExhaleHold = exhaleHold;
		
		isInhale = false;
		prev_isInhale = false;
		prev2_isInhale = false;
		bGuideStatus = BREATH_STATUS_NONE;
		bGuideTime = 0;
		b_eRR_ei = -1;
		
		isBreathCycleFinished = false;
		isBreathHit = false;
		isCoachingInhalePass = false;
		resetScoreKeeper();
	}
	private static void resetScoreKeeper() {
		scoringTime = 0;
		Conti_InhaleTime = 0;
		Max_InhaleTime = 0;
		Conti_ExhaleTime = 0;
		Max_ExhaleTime = 0;
		ScoringIsDone = 0;
		isScoreShowed = false;
		isExhaleScorerStarted = false;
	}
	public static int getBreathStatus() {
		return bGuideStatus;
	}
	public static float getBreathStatusTime() {
		return bGuideTime;
	}	
	/**
	 * Called once per period of callbackSec seconds. Cycles exhale hold, inhale, inhale hold and
	 * exhale, moving on when time plus half a period reaches the phase length, so a 4 s phase with
	 * 0.5 s calls lasts 8 calls. Inhale and inhale hold are scored as one inhale, exhale and
	 * exhale hold as one exhale, each from a reset score keeper.
	 */
	public static void doBreathGuiding(float callbackSec) {
		prev2_isInhale = prev_isInhale;
		prev_isInhale = isInhale;
		isInhale = edr_isInhale();
		
		bGuideTime += callbackSec;
		switch(bGuideStatus) {
			case BREATH_STATUS_NONE:
				BreathScoreKeeper(BREATH_STATUS_NONE, callbackSec);
				if ((bGuideTime + callbackSec/2) >= breathExhaleHold) {
					bGuideStatus = BREATH_STATUS_INHALE;
					bGuideTime = 0;
					
					resetScoreKeeper();
				}
				break;
			case BREATH_STATUS_INHALE:
				BreathScoreKeeper(BREATH_STATUS_INHALE, callbackSec);
				if ((bGuideTime + callbackSec/2) >= breathInhale) {
					bGuideStatus = BREATH_STATUS_INHALEHOLD;
					bGuideTime = 0;
				}
				break;
			case BREATH_STATUS_INHALEHOLD:
				BreathScoreKeeper(BREATH_STATUS_INHALE, callbackSec);
				if ((bGuideTime + callbackSec/2) >= breathInhaleHold) {
					bGuideStatus = BREATH_STATUS_EXHALE;
					bGuideTime = 0;
					
					resetScoreKeeper();
				}
				break;
			case BREATH_STATUS_EXHALE:
				BreathScoreKeeper(BREATH_STATUS_NONE, callbackSec);
				if ((bGuideTime + callbackSec/2) >= breathExhale) {
					bGuideStatus = BREATH_STATUS_NONE;
					bGuideTime = 0;
					isBreathCycleFinished = true;
				}
				break;
		}
		
		// A finished score is evaluated once per phase; isScoreShowed blocks repeats until the
		// next reset.
		if (ScoringIsDone != 0) {
			doBreathResult(ScoringIsDone);	
		}
	}
	/**
	 * Inhale scoring runs from 0.8 s to the inhale length, tracking the longest run of consecutive
	 * inhale readings, and marks completion once the inhale length has passed; exhale scoring does
	 * the same over the exhale length once started.
	 */
	private static void BreathScoreKeeper(int BreathType, float callbackTime) {
		if (BreathType == BREATH_STATUS_INHALE) {
			scoringTime += callbackTime;
			
			if ( (scoringTime + callbackTime/2) >= INHALE_DELAY && (scoringTime + callbackTime/2) <= breathInhale) { 
				if (!isInhale) { 
					Conti_InhaleTime = 0;
	    	}
	    	else {
	    		Conti_InhaleTime += callbackTime;
	    	}
				if (Conti_InhaleTime > Max_InhaleTime) {
					Max_InhaleTime = Conti_InhaleTime;
				}
			}
			else if ((scoringTime + callbackTime/2) > breathInhale) {
				ScoringIsDone = 1;
			}
		}
		else { //Exhale
			scoringTime += callbackTime;
			
			if ( (scoringTime + callbackTime/2) <= breathExhale ) {
				if (isExhaleScorerStarted) {
					if ( isInhale ) {
						Conti_ExhaleTime = 0;
						isExhaleScorerStarted = false;
					}
					else {
						Conti_ExhaleTime += callbackTime;
					}
					if ( Conti_ExhaleTime > Max_ExhaleTime ) {
						Max_ExhaleTime = Conti_ExhaleTime;
					}
				}
				else if ( prev2_isInhale && prev_isInhale && !isInhale ) {
					isExhaleScorerStarted = true;
				}
			}
			else if ( (scoringTime + callbackTime/2) > breathExhale ) {
				ScoringIsDone = 2;
			}
		}
	}
	private static void doBreathResult(int BreathType) {
		// The inhale score is the longest inhale run as a percentage of the scored span: with a 4
		// s inhale, 2.4 s of 3.2 s gives 75, enough to pass. The exhale result only closes the
		// phase.
		if (BreathType == 1 && !isScoreShowed) {
			//Score show
			int score = (int) (100 * Max_InhaleTime / (breathInhale - INHALE_DELAY));
			if (score >= COACHING_INHALE_PASS_CRITERIA ) {
				isBreathHit = true;
				isCoachingInhalePass = true;
			}
			
			ScoringIsDone = 0;
			isScoreShowed = true;
		}
		else if (BreathType == 2 && !isScoreShowed) {
			//Score show
			ScoringIsDone = 0;
			isScoreShowed = true;
		}
	}
	// ----- Breathing Guide and Scorer End -----
	
	// ----- Replay Button Start -----
	static int b_eRR_ei;
	// ----- Replay Button End -----
}
