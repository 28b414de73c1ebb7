/*
 * A single shared sleep timer. It shows a dialog with hour and minute spinners and a start/stop
 * button, runs a CountDownTimer and pauses the current song when the time runs out. getInstance
 * must be called before showDialog; it stores the context and rebuilds the whole dialog on every
 * call. The timer and running flag live on the one instance, so a countdown keeps going across
 * rebuilds. Because the timer callbacks read the label and button fields, its ticks update
 * whichever views the latest rebuild created. The button's current label decides whether a tap
 * starts or stops the timer.
 */
package com.sylator.khmersongpro.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.sylator.khmersongpro.R;
import com.sylator.khmersongpro.manager.PlaybackManager;
import com.sylator.khmersongpro.models.Song;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class SleepTimerDialog {

    /**
     * Created eagerly; getInstance only swaps the context and views on this object.
     */
    private static final SleepTimerDialog instance = new SleepTimerDialog();
    private Spinner hourSpinner, minuteSpinner;
    private Button startButton, cancelButton;
    private Context context;
    private TextView timeLeftLabel;
    private CountDownTimer timer;
    private Dialog dialog;
    private boolean running = false;


    /**
     * Every call builds new views and listeners, even while a timer is running; the running timer
     * is kept.
     */
    public static SleepTimerDialog getInstance(Context ctx) {
        instance.context = ctx;
        instance.setupDialog();
        return instance;
    }

    private void setupDialog() {
        Log.d("TAG", "SleepTimerDialog Init");
        dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_time);
        dialog.setTitle(R.string.set_timer);
        dialog.setCanceledOnTouchOutside(false);
        startButton = (Button) dialog.findViewById(R.id.btnStart);
        cancelButton = (Button) dialog.findViewById(R.id.btnCancel);
        hourSpinner = (Spinner) dialog.findViewById(R.id.spinnerHour);
        minuteSpinner = (Spinner) dialog.findViewById(R.id.spinnerMinute);
        timeLeftLabel = (TextView) dialog.findViewById(R.id.lblTimeLeft);

        List<String> hourSpinnerArray = new ArrayList<String>();
        // Hours run from 0 to 23, 24 entries.
        for (int h = 0; h <= 23; h++) {
            hourSpinnerArray.add(h + "");
        }

        ArrayAdapter<String> hourSpinnerArrayAdapter = new ArrayAdapter<String>(context, R.layout.sleep_spinner_item, hourSpinnerArray);
        hourSpinnerArrayAdapter.setDropDownViewResource(R.layout.sleep_spinner_item);
        hourSpinner.setAdapter(hourSpinnerArrayAdapter);

        List<String> minuteSpinnerArray = new ArrayList<String>();
        // Minutes run from 0 to 60 inclusive, 61 entries.
        for (int m = 0; m <= 60; m++) {
            minuteSpinnerArray.add(m + "");
        }

        ArrayAdapter<String> minuteSpinnerArrayAdapter = new ArrayAdapter<String>(context, R.layout.sleep_spinner_item, minuteSpinnerArray);
        minuteSpinnerArrayAdapter.setDropDownViewResource(R.layout.sleep_spinner_item);
        minuteSpinner.setAdapter(minuteSpinnerArrayAdapter);

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String text = startButton.getText().toString();
                // The label doubles as the state: if it reads as the start string the tap starts a
                // timer, and otherwise the tap stops it.
                if (text.equalsIgnoreCase(context.getResources().getString(R.string.sleep_start))) {
                    long hourSelected = Long.parseLong(hourSpinner.getSelectedItem().toString());
                    long minuteSelected = Long.parseLong(minuteSpinner.getSelectedItem().toString());
                    // With 0 hours and 0 minutes selected, nothing happens and the label stays on
                    // start.
                    if (hourSelected != 0 || minuteSelected != 0) {
                        startButton.setText(R.string.sleep_stop);
                        long time = 0;
                        if (hourSelected > 0) {
                            // For example, 1 hour 30 minutes gives 3,600,000 + 1,800,000 =
                            // 5,400,000 ms.
                            time += hourSelected * 60 * 60 * 1000;
                        }
                        if (minuteSelected > 0) {
                            time += minuteSelected * 60 * 1000;
                        }
                        // Cancelling the previous timer keeps a single countdown running.
                        if (timer != null) {
                            timer.cancel();
                        }
                        timer = new CountDownTimer(time, 1000) {

                            @Override
                            public void onTick(long millisUntilFinished) {
                                // running becomes true on the first tick, not when start() is
                                // called.
                                running = true;
                                // Splits the remaining time into hours mod 24, minutes mod 60 and
                                // seconds mod 60. For example, 5,400,000 ms shows as 01:30:00.
                                String time = String.format("%02d:%02d:%02d",
                                        TimeUnit.MILLISECONDS.toHours(millisUntilFinished) % TimeUnit.DAYS.toHours(1),
                                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) % TimeUnit.HOURS.toMinutes(1),
                                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) % TimeUnit.MINUTES.toSeconds(1)
                                );
                                timeLeftLabel.setText(time);
                            }

                            @Override
                            public void onFinish() {
                                running = false;
                                timeLeftLabel.setText("00:00:00");
                                startButton.setText(R.string.sleep_start);
                                Song currentSong = PlaybackManager.getInstance().getCurrentSong();
                                if (currentSong != null) {
                                    // The song is paused only if one is current when the time runs
                                    // out.
                                    PlaybackManager.getInstance().pause(currentSong);
                                }
                            }
                        };
                        timer.start();
                    }
                } else {
                    // This is the stop path: the timer is cancelled and dropped, and the label is
                    // reset.
                    running = false;
                    startButton.setText(R.string.sleep_start);
                    timer.cancel();
                    timer = null;
                    timeLeftLabel.setText("00:00:00");
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing the dialog leaves any countdown running.
                dialog.dismiss();
            }
        });
    }

    public void showDialog() {
        // Does nothing until getInstance has built the dialog.
        if (dialog != null) {
            // The label is set from running so that a reopened dialog offers stop while a
            // countdown is going.
            if (running) {
                startButton.setText(R.string.sleep_stop);
            } else {
                startButton.setText(R.string.sleep_start);

            }
            dialog.show();
        }
    }

}
