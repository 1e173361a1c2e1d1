/*
 * Runs a manual measurement as a chain of three AsyncTasks started from the constructor: an idle
 * ping, an active ping and a speed test of three downloads and three uploads. Each task starts the
 * next one from its onPostExecute, so they run one after another, and each writes its results to
 * its own TextView. Both ping tasks show and cancel the same ping dialog in turn. The screen is
 * kept on from the constructor until the speed test finishes.
 */
package se.renvivex.qoe.measuring;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.io.InputStream;
import java.text.DecimalFormat;

import se.renvivex.qoe.R;
import se.renvivex.qoe.helpers.Iq;

public class ManualTestAsyncTask {
	private Context ctx;
	private View viewControl;
	private ProgressDialog pingDialog;
	private ProgressDialog speedDialog;
	private TextView idlePingView;
	private TextView activePingView;
	private TextView downloadView;
	private TextView uploadView;
	
	//These are defines for the internal AsynkTask speedTestAsyncTask which does the Download test in one Thread.	
	private final int DL1 = 1;		
	/**
	 * DL1, DL2 and DL3 are the sizes in MB passed to SpeedTest.downloadFile, which caps any size
	 * above 4 at 4. The progress messages print the same values.
	 */
	private int DL2 = 1;
	private int DL3 = 2;
	
	public ManualTestAsyncTask(Context ctx, View viewControl, ProgressDialog pingDialog, ProgressDialog speedDialog, 
								TextView idlePingView, TextView activePingView, TextView downloadView, TextView uploadView) {
		this.ctx = ctx;
		this.viewControl = viewControl;
		this.pingDialog = pingDialog;
		this.speedDialog = speedDialog;
		this.idlePingView = idlePingView;
		this.activePingView = activePingView;
		this.downloadView = downloadView;
		this.uploadView = uploadView;
		
		viewControl.setKeepScreenOn(true);
		// Starting the first task here means that building this object begins the whole test run;
		// no other call is needed.
		new pingTestAsync().execute(0);
	}

	//thread asynch test for pings
	class pingTestAsync extends AsyncTask<Integer, Integer, int[]> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();		
			pingDialog.setCancelable(false);
			pingDialog.setMessage(ctx.getString(R.string.ping_idle_progress_dialog));
			pingDialog.show();
		}
		
		@Override
		protected int[] doInBackground(Integer... x) {
			return new Ping().doIdlePing();

		}

		@Override
		protected void onProgressUpdate(Integer... y) {}

		protected void onPostExecute(int[] result) {
			pingDialog.cancel();
			// Lists each round-trip time on its own line, numbered from 1, under the value
			// Iq.pingAverage returns.
			String views = "Idle Ping: (avg " + Iq.pingAverage(result) + ")";
			int c = 1;
			for(int i : result) {
				views += "\n#" + c++ + " = " + i + "ms";
			}
			idlePingView.setText(views);
			
			// Started only after the idle results are shown, so the two ping runs never overlap.
			new pingActiveTestAsync().execute(0);
		}

	}
	
	//TODO this is ugly as shit. Extract duplication!
	class pingActiveTestAsync extends AsyncTask<Integer, Integer, int[]> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();		
			pingDialog.setCancelable(false);
			pingDialog.setMessage(ctx.getString(R.string.ping_active_progress_dialog));
			pingDialog.show();
		}
		
		@Override
		protected int[] doInBackground(Integer... x) {
			return new Ping().doActivePing(ctx);

		}

		@Override
		protected void onProgressUpdate(Integer... y) {}

		protected void onPostExecute(int[] result) {
			pingDialog.cancel();
			String views = "Active Ping: (avg " + Iq.pingAverage(result) + ")";
			int c = 1;
			for(int i : result) {
				views += "\n#" + c++ + " = " + i + "ms";
			}
			activePingView.setText(views);	
			
			new speedTestAsync().execute(0);
		}		
	}
	
	//Thread async test for speedtests
	class speedTestAsync extends AsyncTask<Integer, Integer, long[]> {
		/**
		 * Counts completed steps. Each onProgressUpdate raises it by one, so it reaches 6 after
		 * the six publishProgress calls, matching the dialog maximum.
		 */
		private int prog1 = 0;
	
		@Override
		protected void onPreExecute() {
			super.onPreExecute();		
			speedDialog.setCancelable(false);

			String dlTest = "\u2193\tDownloading: " + DL1 + " MB" + "\t\u2193";
			speedDialog.setMessage(dlTest);
			speedDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			speedDialog.setMax(6);					// Hardcoded values that should be variabels
			speedDialog.show();
			speedDialog.setProgress(prog1);
		}

		@Override
		protected long[] doInBackground(Integer... x) {
			SpeedTest d = new SpeedTest(ctx);

			long dlResult1 = d.downloadFile(DL1);
			publishProgress(1);				// Calls OnProgressUpdate()

			long dlResult2 = d.downloadFile(DL2);
			publishProgress(2);				// Calls OnProgressUpdate()

			long dlResult3 = d.downloadFile(DL3);
			publishProgress(3);				// Calls OnProgressUpdate()

			long ulResult1 = d.uploadFile(get300kb());		// First test	
			publishProgress(4);				// Calls OnProgressUpdate()
			long ulResult2 = d.uploadFile(get300kb());		// Second test	
			publishProgress(5);				// Calls OnProgressUpdate()

			long ulResult3 = d.uploadFile(get700kb());		// Third test	
			publishProgress(6);				// Calls OnProgressUpdate()

			// Order matters: onPostExecute treats the first three entries as downloads and the
			// last three as uploads.
			return makeArray(dlResult1, dlResult2, dlResult3, ulResult1, ulResult2, ulResult3);
		}
		
		private long[] makeArray(long... res) {
			long[] result = new long[6];
			for(int i = 0; i < 6; i++) {
				result[i] = res[i];
			}
			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... y) {
			// Each update reports a finished step and switches the message to the next one. Step 1
			// done shows the DL2 download, step 3 done shows the first upload, and step 6 only
			// moves the bar since nothing follows.
			switch (y[0]) {
			case 1:
				speedDialog.setMessage("↓	Downloading: " + DL2 + " MB" + "	↓");
				break;
			case 2:
				speedDialog.setMessage("↓	Downloading: " + DL3 + " MB" + "	↓");
				break;
			case 3:
				speedDialog.setMessage("↑	Uploading: 300 KB" + "	↑");
				break;
			case 4:
				speedDialog.setMessage("↑	Uploading: 300 KB" + "	↑");
				break;
			case 5:
				speedDialog.setMessage("↑	Uploading: 700 KB" + "	↑");
				break;
			}
			
			speedDialog.setProgress(++prog1);
		}

		@Override
		protected void onPostExecute(long[] result) {
			speedDialog.cancel();
			speedDialog.setProgress(0);

			String DLtestResults = "";
			String ULtestResults = "";
			String separator = "";

			int row = 1;
			for(long bps : result) {
				if(row <= 3) {		// First three tests make up download speed results
					if(bps == -2) {
						DLtestResults += separator + "Download #" + row + " had a timeout";
					} else if (bps == -1){
						DLtestResults += separator + "Download #" + row + " had IO Exception";
					} else {
						Log.d("Manual", "bps: " + bps);
						DecimalFormat form = new DecimalFormat("0.00");
						// Divides by 1024 * 1024 before labelling the value Mbps, so 4,194,304 bps
						// prints as 4.00.
						String formated = form.format(bps / (1024.0 * 1024.0));
						DLtestResults += separator + "Download #" + row + " speed = " + formated + " Mbps";
					}
				} else {			// Last three tests are upload speed results
					if(bps == -2) {
						ULtestResults += separator + "Upload #" + (row-3) + " had a " + " Timeout";
					} else if (bps == -1){
						ULtestResults += separator + "Upload #" + (row-3) + " had IO Exception";
					} else {
						DecimalFormat form = new DecimalFormat("0.00");
						String formated = form.format(bps / (1024.0 * 1024.0));
						ULtestResults += separator + "Upload #" + (row-3) + " speed = " + formated + " Mbps";
					}
				}
				row++;
				// Resets to empty when moving to row 4, so the upload text starts without a
				// leading newline, while later rows in each block are separated by one.
				separator = row == 4 ? "" : "\n";
			}
			downloadView.setText(DLtestResults);
			uploadView.setText(ULtestResults);

			viewControl.setKeepScreenOn(false);
		}

		/**
		 * Opens a fresh stream on each call, which uploadFile reads to the end and closes, so each
		 * upload needs its own.
		 */
		private InputStream get300kb() {
			// TODO Read this only once and store in memory. It is not really necessary to read it every time now.
			return ctx.getResources().openRawResource(R.raw.threehundred);
		}
		
		private InputStream get700kb() {
			// TODO Read this only once and store in memory. It is not really necessary to read it every time now.
			return ctx.getResources().openRawResource(R.raw.sevenhundred);
		}

	}


}
