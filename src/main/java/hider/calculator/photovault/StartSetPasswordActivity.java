/*
 * A two-step setup screen for a password and a security question. The user types a password twice,
 * and only when both fields are filled and match does the first panel fade out and the second fade
 * in. The second panel asks for a security question and answer. Saving writes the question, answer
 * and password to the default shared preferences, returns the password to the caller as the "pass"
 * extra with RESULT_OK, and closes. The save handler reads the password captured by the create
 * handler through an instance field. A typeface shared through AppLockUtils is loaded lazily and
 * applied to labels, buttons and inputs.
 */
package hider.calculator.photovault;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import calculator.applock.AppLockUtils;

public class StartSetPasswordActivity extends Activity {
    /**
     * Set on each create click. save stores whatever newPassword held at the last create click,
     * even if the field text was edited afterwards.
     */
    String newPassword, repeatPassword;
    private void showMessage(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        // One editor is obtained up front and captured by the save handler, so nothing is written
        // until apply() runs there.
        final Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        final EditText newPwdField = (EditText) findViewById(R.id.new_pwd);
        final EditText repeatPwdField = (EditText) findViewById(R.id.repeat_pwd);
        final EditText questionField = (EditText) findViewById(R.id.et_que);
        final EditText answerField = (EditText) findViewById(R.id.et_ans);
        final LinearLayout optionLayout1=(LinearLayout) findViewById(R.id.llOp1);
        final LinearLayout optionLayout2=(LinearLayout) findViewById(R.id.llOp2);

        Button save,create;
        create = (Button) findViewById(R.id.create_btn);
        save = (Button) findViewById(R.id.save_btn);
        // The static typeface is loaded from assets only if no earlier screen has set it, and is
        // reused afterwards.
        if(AppLockUtils.typeface==null)
        { AppLockUtils.typeface=Typeface.createFromAsset(getAssets(), "tf.ttf");}
        create.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                newPassword = newPwdField.getText().toString();
                 repeatPassword = repeatPwdField.getText().toString();
                // The checks run in order: empty new password, then empty repeat, then mismatch.
                // For example "1234" and "1243" pass both length checks and fall to the final
                // else. There is no trim here, so a password made only of spaces is accepted.
                if (newPassword.length() < 1) {
                    showMessage("Please Enter New Password");
                } else if (repeatPassword.length() < 1) {
                    showMessage("Please reEnter Password");

                } else if (repeatPassword.equals(newPassword)) {
                    Animation animFadeOut = AnimationUtils.loadAnimation(getApplicationContext(),
                            R.anim.fade_out);
                    final Animation animFadeIn = AnimationUtils.loadAnimation(getApplicationContext(),
                            R.anim.fade_in);
                    // The panel swap waits for the fade-out to end, so the first panel is removed
                    // only after it has faded, and then the second fades in.
                    animFadeOut.setAnimationListener(new Animation.AnimationListener(){
                        @Override
                        public void onAnimationStart(Animation animation) {}
                        @Override
                        public void onAnimationRepeat(Animation animation) {}
                        @Override
                        public void onAnimationEnd(Animation animation)   {
                            optionLayout1.setVisibility(View.GONE);
                            optionLayout2.setVisibility(View.VISIBLE);
                            optionLayout2.startAnimation(animFadeIn);
                        }
                    });
                    optionLayout1.startAnimation(animFadeOut);
                } else {
                    showMessage("Please reEnter Correct Password");

                }

            }

        });
        save.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                String seqQue = questionField.getText().toString();
                String seqAns = answerField.getText().toString();
                // Trimming is used only for the emptiness test. The untrimmed question and answer
                // are what get stored.
                if (seqQue.trim().length() < 1) {
                    showMessage("Please Enter Question");
                } else if (seqAns.trim().length() < 1) {
                    showMessage("Please Enter Answer");
                } else {
                    editor.putString("seq_question", seqQue);
                    editor.putString("seq_answer", seqAns);
                    // The password is stored under "mpass" exactly as entered, next to the
                    // question and answer.
                    editor.putString("mpass", newPassword);
                    editor.apply();
                    Intent i=new Intent();
                    i.putExtra("pass", newPassword);
                    // The caller gets the new password directly in the result intent, so it does
                    // not need to read preferences again.
                    setResult(RESULT_OK,i);
                    finish();

                }
            }

        });


        ((TextView) findViewById(R.id.textView1)).setTypeface(AppLockUtils.typeface);
        ((TextView) findViewById(R.id.textView2)).setTypeface(AppLockUtils.typeface);
        ((TextView) findViewById(R.id.textView3)).setTypeface(AppLockUtils.typeface);
        // This second font is loaded from assets on every onCreate. textView1 first receives
        // AppLockUtils.typeface and is then overwritten with this font.
        Typeface appFont=Typeface.createFromAsset(getAssets(), "style.otf");
        ((TextView) findViewById(R.id.header_text)).setTypeface(appFont);

        ((TextView) findViewById(R.id.textView1)).setTypeface(appFont);
        ((TextView) findViewById(R.id.tvOption1)).setTypeface(AppLockUtils.typeface);
        ((TextView) findViewById(R.id.tvOption2)).setTypeface(AppLockUtils.typeface);

        // The lazy load above normally leaves the typeface set, so this block styles the buttons
        // and the four input fields.
        if(AppLockUtils.typeface!=null)
        { save.setTypeface(AppLockUtils.typeface);
            create.setTypeface(AppLockUtils.typeface);
            newPwdField.setTypeface(AppLockUtils.typeface);
            repeatPwdField.setTypeface(AppLockUtils.typeface);
            answerField.setTypeface(AppLockUtils.typeface);
            questionField.setTypeface(AppLockUtils.typeface);
        }
    }

    @Override
    protected void onPause() {
        // Replaces the leaving transition with R.anim.exit and no enter animation whenever the
        // screen pauses.
        overridePendingTransition(0, R.anim.exit);
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Applies the activitychange enter animation and the platform fade-out each time the
        // screen resumes.
        overridePendingTransition(R.anim.activitychange, android.R.anim.fade_out);
        super.onResume();
    }
}
