/*
 * Settings screen whose rows all send clicks to one onClick, which dispatches by view id to a
 * theme chooser, Play Store rating, the Facebook page, a feedback email, the sleep timer, the
 * system equalizer and a toggle for downloaded songs. The theme is kept as the int "THEME" in the
 * private "VALUES" preferences, and confirming it restarts KSBaseActivity so the theme takes
 * effect. The download toggle keeps AppUtils' "showdownloadsong" preference in step with a
 * .nomedia marker in Music/ks/. A value of "1" means songs are shown and the marker is removed,
 * and "0" means they are hidden and the marker exists. initViews must run first, because prefs and
 * imgShowDownloadSong are set there.
 */
package com.sylator.khmersongpro.fragment2;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.audiofx.AudioEffect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sylator.khmersongpro.R;
import com.sylator.khmersongpro.activities.KSBaseActivity;
import com.sylator.khmersongpro.dialog.SleepTimerDialog;
import com.sylator.khmersongpro.manager.PlaybackManager;
import com.sylator.khmersongpro.utility.AppUtils;
import com.sylator.khmersongpro.utility.FontHelper;
import com.sylator.khmersongpro.utility.ThemeDialogFragment;

import java.io.File;
import java.io.FileOutputStream;

public class SettingsFragment extends Fragment implements View.OnClickListener {

    /**
     * Replaced by a fresh edit() on each theme save.
     */
    private SharedPreferences.Editor prefsEditor;
    private SharedPreferences prefs;
    private ImageView imgShowDownloadSong;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_settings,null);
        initViews(v);
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void initViews(View root) {
        try {
            // Whatever reads "THEME" must open this same "VALUES" file for the saved choice to be
            // seen.
            prefs = getActivity().getSharedPreferences("VALUES", Context.MODE_PRIVATE);
            prefsEditor = prefs.edit();
            RelativeLayout relativeLayoutChooseTheme = (RelativeLayout) root.findViewById(R.id.relativeLayoutChooseTheme);
            relativeLayoutChooseTheme.setOnClickListener(this);

            RelativeLayout relativeLayoutLikeFb = (RelativeLayout) root.findViewById(R.id.relativeLayoutLikeFb);
            relativeLayoutLikeFb.setOnClickListener(this);

            RelativeLayout relativeLayoutRate = (RelativeLayout) root.findViewById(R.id.relativeLayoutRate);
            relativeLayoutRate.setOnClickListener(this);

            RelativeLayout relativeLayoutFeedback = (RelativeLayout) root.findViewById(R.id.relativeLayoutFeedback);
            relativeLayoutFeedback.setOnClickListener(this);
            //Set Timer
            RelativeLayout relativeLayoutSetTimer=(RelativeLayout)root.findViewById(R.id.relativeLayoutSetTimer);
            relativeLayoutSetTimer.setOnClickListener(this);
            //Set Equalizer
            RelativeLayout relativeLayoutEQ = (RelativeLayout) root.findViewById(R.id.relativeLayoutSetEQ);
            relativeLayoutEQ.setOnClickListener(this);
            //Download
            RelativeLayout relativeLayoutShowDownloadSong=(RelativeLayout)root.findViewById(R.id.relativeLayoutShowDownloadSong);
            relativeLayoutShowDownloadSong.setOnClickListener(this);
            TextView txtSettingInfo = (TextView) root.findViewById(R.id.txtSettingInfo);
            TextView txtLikeFb = (TextView) root.findViewById(R.id.txtLikeFb);
            TextView txtRate = (TextView) root.findViewById(R.id.txtRate);
            TextView txtFeedback = (TextView) root.findViewById(R.id.txtFeedback);
            TextView txtSetTimer=(TextView)root.findViewById(R.id.txtSetTimer);
            TextView txtSetEQ = (TextView) root.findViewById(R.id.txtSetEQ);
            TextView txtShowDownloadSong=(TextView)root.findViewById(R.id.txtShowDownloadSong);
            // The download row starts hidden, but its icon is still set from the stored preference
            // below.
            relativeLayoutShowDownloadSong.setVisibility(View.GONE);
            imgShowDownloadSong=(ImageView)root.findViewById(R.id.imgShowDownloadSong);
            // Only a stored "1" switches to the checked icon. Any other value keeps the layout's
            // default image.
            if(AppUtils.getPreference("showdownloadsong").equals("1")){
                imgShowDownloadSong.setBackgroundResource(R.drawable.ic_checkshowdowloadsong);
            }

            FontHelper.applyFont(txtSettingInfo);
            FontHelper.applyFont(txtLikeFb);
            FontHelper.applyFont(txtRate);
            FontHelper.applyFont(txtFeedback);
            FontHelper.applyFont(txtSetTimer);
            FontHelper.applyFont(txtSetEQ);
            FontHelper.applyFont(txtShowDownloadSong);
        }
        catch (Exception ex){

        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.relativeLayoutChooseTheme:
                // Uses the activity's support FragmentManager, so the dialog is tagged in the
                // host's back stack and not in the fragment's child manager.
                FragmentManager fm = getActivity().getSupportFragmentManager();
                ThemeDialogFragment themeDialog = new ThemeDialogFragment();
                themeDialog.setListener(new ThemeDialogFragment.OnThemeSelectedListener() {
                    @Override
                    public void onThemeSelected(int themeId) {
                        // Selection only persists the id. The screen changes only when onAgree
                        // restarts the activity.
                        saveTheme(themeId);
                    }

                    @Override
                    public void onAgree() {
                        // Starting KSBaseActivity fresh and finishing the current one makes the
                        // new theme apply, and the 0,0 transition hides the swap.
                        Intent intent=new Intent(getActivity(), KSBaseActivity.class);
                        startActivity(intent);
                        getActivity().finish();
                        getActivity().overridePendingTransition(0, 0);
                    }
                });
                themeDialog.show(fm, "fragment_color_chooser");
                break;
            case R.id.relativeLayoutLikeFb:
                openFacebook();
                break;
            case R.id.relativeLayoutRate:
                rateApp();
                break;
            case R.id.relativeLayoutFeedback:
                sendFeedback();
                break;
            case R.id.relativeLayoutSetTimer:
                showSetTimerDialog();
                break;
            case R.id.relativeLayoutSetEQ:
                showEQDialog();
                break;
            case R.id.relativeLayoutShowDownloadSong:
                String showdownloadsonp = AppUtils.getPreference("showdownloadsong");
                // The public Music directory plus "/ks/", the folder whose media visibility the
                // toggle controls.
                String download_path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC) + "/ks/";
                // The stored state is flipped. "1" becomes "0" and creates .nomedia to hide the
                // songs, and anything else becomes "1" and removes it. The icon, the preference
                // and the file change together.
                if (showdownloadsonp.equals("1")) {
                    imgShowDownloadSong.setBackgroundResource(R.drawable.ic_uncheckshowdowloadsong);
                    AppUtils.putPreference("showdownloadsong", "0");
                    updateNoMedia(download_path, "0");
                } else {
                    imgShowDownloadSong.setBackgroundResource(R.drawable.ic_checkshowdowloadsong);
                    AppUtils.putPreference("showdownloadsong", "1");
                    updateNoMedia(download_path, "1");
                }
                Log.d("TAG", "onClick: Hello");
                break;
        }
    }

    //Create or remove the .nomedia file in the given directory
    public void updateNoMedia(String path, String action) {
        // The directory is created first so the marker can be written even on first use. The
        // mkdirs result is not checked.
        File filepath = new File(path);
        if (!filepath.exists()) {
            filepath.mkdirs();
        }
        //"1" removes the .nomedia file, anything else creates it
        if (action.equals("1")) {
            removeNoMedia(path);
        } else {
            createNoMedia(path);
        }
    }
    //create no-media in this directory
    private void createNoMedia(String path) {
        try {
            File filepath = new File(path);
            File nomedia = new File(filepath, ".nomedia");
            // An existing marker is left alone, so hiding twice does not rewrite it.
            if (!nomedia.exists()) {
                FileOutputStream out = new FileOutputStream(nomedia);
                // Writes a single zero byte, because only the file's presence matters to the media
                // scanner.
                out.write(0);
                out.close();
            }
        } catch (Exception ex) {
            Log.i("TAG", "create no media error" + ex.getMessage());
        }
    }

    private void removeNoMedia(String path) {
        try {
            File filepath = new File(path);
            File nomedia = new File(filepath, ".nomedia");
            // Delete and temp-dir creation happen only when the marker exists. If it is absent,
            // nothing changes on disk.
            if (nomedia.exists()) {
                nomedia.delete();
                createTempDir(path);
            }
        } catch (Exception ex) {
            Log.i("TAG", "remove no media error" + ex.getMessage());
        }
    }

    private void createTempDir(String path) {
        try {
            // The progress dialog is shown and hidden around creating Music/tmpks/. mkdirs returns
            // false if that folder already exists, and both outcomes continue the same way.
            final ProgressDialog dialog = new ProgressDialog(getActivity());
            dialog.setTitle("Loading");
            dialog.show();
            String filepath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC) + "/tmpks/";
            File f = new File(filepath);
            //create a temp dir
            if (f.mkdirs()) {

            }
            dialog.hide();
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }
    /**
     * Only ids 1 to 10 are stored, each saved as its own value. Any other id, such as 0 or 11,
     * writes nothing. apply() writes asynchronously.
     */
    public void saveTheme(int themeId) {
        switch (themeId) {
            case 1:
                prefsEditor = prefs.edit();
                prefsEditor.putInt("THEME", 1).apply();
                break;
            case 2:
                prefsEditor = prefs.edit();
                prefsEditor.putInt("THEME", 2).apply();
                break;
            case 3:
                prefsEditor = prefs.edit();
                prefsEditor.putInt("THEME", 3).apply();
                break;
            case 4:
                prefsEditor = prefs.edit();
                prefsEditor.putInt("THEME", 4).apply();
                break;
            case 5:
                prefsEditor = prefs.edit();
                prefsEditor.putInt("THEME", 5).apply();
                break;
            case 6:
                prefsEditor = prefs.edit();
                prefsEditor.putInt("THEME", 6).apply();
                break;
            case 7:
                prefsEditor = prefs.edit();
                prefsEditor.putInt("THEME", 7).apply();
                break;
            case 8:
                prefsEditor = prefs.edit();
                prefsEditor.putInt("THEME", 8).apply();
                break;
            case 9:
                prefsEditor = prefs.edit();
                prefsEditor.putInt("THEME", 9).apply();
                break;
            case 10:
                prefsEditor = prefs.edit();
                prefsEditor.putInt("THEME", 10).apply();
                break;
        }
    }

    public void rateApp() {
        Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + getActivity().getPackageName())));
        }
    }

    public void openFacebook() {
        String FACEBOOK_URL = "https://www.facebook.com/100000000000001";
        try {
            String FACEBOOK_PAGE_ID = "100000000000001";
            getActivity().getPackageManager().getPackageInfo("com.facebook.katana", 0);
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/" + FACEBOOK_PAGE_ID)));
        } catch (Exception e) {
            // open page
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(FACEBOOK_URL)));
        }
    }

    public void sendFeedback() {
        try {
            // ACTION_SENDTO with a mailto URI matches email apps, and the chooser lets the user
            // pick one. Any failure is swallowed silently.
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setType("message/rfc822");
            intent.setData(Uri.parse("mailto: support@mail.example"));
            intent.putExtra(Intent.EXTRA_SUBJECT, "រិះគន់");
            intent.putExtra(Intent.EXTRA_TEXT, "");
            getActivity().startActivity(Intent.createChooser(intent, "Send mail..."));
        } catch (Exception ex) {

        }
    }
    private void showSetTimerDialog(){
        // Shows the shared SleepTimerDialog instance for the host activity.
        SleepTimerDialog.getInstance(getActivity()).showDialog();
    }
    private void showEQDialog() {
        try {
            // The equalizer panel is bound to the current player's audio session so it affects
            // what is playing. A missing player or no panel handler lands in the catch, which
            // shows a toast.
            MediaPlayer mp = PlaybackManager.getInstance().getMediaPlayer();
            Intent i = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
            i.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, mp.getAudioSessionId());
            startActivityForResult(i, 666);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(),"មិនមាន Equalizer",Toast.LENGTH_SHORT).show();
        }
    }
}
