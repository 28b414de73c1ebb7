/*
 * A dialog of ten theme cards with Disagree and Agree buttons that lets the user preview a theme
 * and then keep or undo it. It reads the saved theme from the VALUES preferences when its view is
 * created. Tapping a card only flags THEMECHANGED and passes the card's number to the listener,
 * leaving the dialog open. Disagree clears the flag, re-sends the theme saved at opening and
 * closes; Agree sets the flag, closes and calls onAgree. The dialog itself never writes THEME, so
 * applying and saving a choice is left to the listener.
 */
package com.sylator.khmersongpro.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.sylator.khmersongpro.R;

public class ThemeDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * May be null. Every callback checks it first, so without a listener a tap only updates the
     * flag.
     */
    public OnThemeSelectedListener listener;
    private View rootView;
    private CardView themeCard1, themeCard2, themeCard3, themeCard4, themeCard5, themeCard6, themeCard7, themeCard8, themeCard9, themeCard10;
    private Button disagreeButton, agreeButton;
    private Boolean themeChanged = false;
    private SharedPreferences prefs;
    /**
     * Captured once in onCreateView and never re-read, so Disagree restores the value from when
     * the view was created, or 0 if none was saved.
     */
    private int currentTheme;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        prefs = getActivity().getSharedPreferences("VALUES",Context.MODE_PRIVATE);
        currentTheme = prefs.getInt("THEME",0);

        rootView = inflater.inflate(R.layout.theme_dialog, container);
        // Hides the dialog's title bar. A window feature has to be requested before the window's
        // content is set.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Must follow inflation, since bindViews looks up every view in rootView.
        bindViews();

        return rootView;

    }

    private void bindViews() {

        themeCard1 = (CardView) rootView.findViewById(R.id.card_view1);
        themeCard2 = (CardView) rootView.findViewById(R.id.card_view2);
        themeCard3 = (CardView) rootView.findViewById(R.id.card_view3);
        themeCard4 = (CardView) rootView.findViewById(R.id.card_view4);
        themeCard5 = (CardView) rootView.findViewById(R.id.card_view5);
        themeCard6 = (CardView) rootView.findViewById(R.id.card_view6);
        themeCard7 = (CardView) rootView.findViewById(R.id.card_view7);
        themeCard8 = (CardView) rootView.findViewById(R.id.card_view8);
        themeCard9 = (CardView) rootView.findViewById(R.id.card_view9);
        themeCard10 = (CardView) rootView.findViewById(R.id.card_view10);

        disagreeButton = (Button) rootView.findViewById(R.id.buttonDisagree);
        agreeButton = (Button) rootView.findViewById(R.id.buttonAgree);

        // Every card and both buttons share this fragment as their click listener, and onClick
        // tells them apart by view id.
        themeCard1.setOnClickListener(this);
        themeCard2.setOnClickListener(this);
        themeCard3.setOnClickListener(this);
        themeCard4.setOnClickListener(this);
        themeCard5.setOnClickListener(this);
        themeCard6.setOnClickListener(this);
        themeCard7.setOnClickListener(this);
        themeCard8.setOnClickListener(this);
        themeCard9.setOnClickListener(this);
        themeCard10.setOnClickListener(this);

        disagreeButton.setOnClickListener(this);
        agreeButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            // Cards map to themes 1 through 10 by their id number. Each tap is a preview: the flag
            // is set and the listener is told, but the dialog stays open so another card can be
            // tried.
            case R.id.card_view1:
                prefs.edit().putBoolean("THEMECHANGED",true).apply();
                if (listener != null)
                    listener.onThemeSelected(1);
                break;

            case R.id.card_view2:
                prefs.edit().putBoolean("THEMECHANGED",true).apply();
                if (listener != null)
                    listener.onThemeSelected(2);
                break;

            case R.id.card_view3:
                prefs.edit().putBoolean("THEMECHANGED",true).apply();
                if (listener != null)
                    listener.onThemeSelected(3);
                break;

            case R.id.card_view4:
                prefs.edit().putBoolean("THEMECHANGED",true).apply();
                if (listener != null)
                    listener.onThemeSelected(4);
                break;

            case R.id.card_view5:
                prefs.edit().putBoolean("THEMECHANGED",true).apply();
                if (listener != null)
                    listener.onThemeSelected(5);
                break;

            case R.id.card_view6:
                prefs.edit().putBoolean("THEMECHANGED",true).apply();
                if (listener != null)
                    listener.onThemeSelected(6);
                break;

            case R.id.card_view7:
                prefs.edit().putBoolean("THEMECHANGED",true).apply();
                if (listener != null)
                    listener.onThemeSelected(7);
                break;

            case R.id.card_view8:
                prefs.edit().putBoolean("THEMECHANGED",true).apply();
                if (listener != null)
                    listener.onThemeSelected(8);
                break;

            case R.id.card_view9:
                prefs.edit().putBoolean("THEMECHANGED",true).apply();
                if (listener != null)
                    listener.onThemeSelected(9);
                break;

            case R.id.card_view10:
                prefs.edit().putBoolean("THEMECHANGED",true).apply();
                if (listener != null)
                    listener.onThemeSelected(10);
                break;

            // Clears the flag and sends back the theme read at opening, so a listener that applied
            // a previewed card can return to the earlier look; the dialog then closes.
            case R.id.buttonDisagree :
                prefs.edit().putBoolean("THEMECHANGED",false).apply();
                if (listener != null)
                    listener.onThemeSelected(currentTheme);
                getDialog().dismiss();
                break;

            // Unlike Disagree, this closes the dialog before notifying, so onAgree runs with the
            // dismissal already requested.
            case R.id.buttonAgree:
                prefs.edit().putBoolean("THEMECHANGED",true).apply();
                getDialog().dismiss();
                if (listener != null)
                    listener.onAgree();
                break;

            default:
                break;

        }
    }

    /**
     * Has the same effect as assigning the public field directly.
     */
    public void setListener(OnThemeSelectedListener listener) {
        this.listener = listener;
    }

    public interface OnThemeSelectedListener {
        void onThemeSelected(int which);

        void onAgree();
    }
}
