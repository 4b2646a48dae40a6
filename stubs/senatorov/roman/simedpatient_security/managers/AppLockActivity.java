/*
 * Working replacement (written for this project from the app's calls) for the PIN-lock library's
 * PIN entry screen. Started with the extra "type" = 0 it sets a new PIN (entered twice); otherwise it
 * checks the PIN against the stored hash. Subclasses hear onPinSuccess / onPinFailure (attempts so
 * far) and supply showForgotDialog. A plain View UI: title, dots, digit buttons and a "forgot" button.
 */
package senatorov.roman.simedpatient_security.managers;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

public abstract class AppLockActivity extends AppCompatActivity {
    private static final int TYPE_SET = 0;

    private final StringBuilder entered = new StringBuilder();
    private boolean setting;
    private String firstEntry;
    private int attempts;
    private TextView title, dots;

    public abstract void showForgotDialog();

    public abstract void onPinFailure(int attempts);

    public abstract void onPinSuccess(int attempts);

    public int getPinLength() {
        return 4;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setting = getIntent().getIntExtra("type", -1) == TYPE_SET;

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(Color.WHITE);

        AppLock lock = LockManager.getInstance().getAppLock();
        if (lock != null && lock.getLogoId() > 0) {
            ImageView logo = new ImageView(this);
            logo.setImageResource(lock.getLogoId());
            root.addView(logo, new LinearLayout.LayoutParams(dp(96), dp(96)));
        }
        title = text(root, setting ? "Придумайте PIN-код" : "Введите PIN-код", 20);
        dots = text(root, "", 28);
        for (String row : new String[]{"123", "456", "789", "<0"}) {
            LinearLayout line = new LinearLayout(this);
            line.setGravity(Gravity.CENTER);
            for (char c : row.toCharArray()) {
                Button b = new Button(this);
                b.setText(c == '<' ? "⌫" : String.valueOf(c));
                b.setOnClickListener(v -> press(c));
                line.addView(b, new LinearLayout.LayoutParams(dp(72), dp(64)));
            }
            root.addView(line);
        }
        if (!setting) {
            Button forgot = new Button(this);
            forgot.setText("Забыли PIN-код?");
            forgot.setOnClickListener(v -> showForgotDialog());
            root.addView(forgot);
            // Back must not get past the lock: it sends the app to the background instead.
            getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    moveTaskToBack(true);
                }
            });
        }
        setContentView(root);
        showDots();
    }

    private void press(char c) {
        if (c == '<') {
            if (entered.length() > 0) entered.setLength(entered.length() - 1);
        } else if (entered.length() < getPinLength()) {
            entered.append(c);
        }
        showDots();
        if (entered.length() == getPinLength()) {
            String pin = entered.toString();
            entered.setLength(0);
            showDots();
            submit(pin);
        }
    }

    private void submit(String pin) {
        AppLock lock = LockManager.getInstance().getAppLock();
        if (setting && firstEntry == null) {
            firstEntry = pin;
            title.setText("Повторите PIN-код");
            return;
        }
        attempts++;
        boolean ok = setting ? pin.equals(firstEntry) : lock.checkPasscode(pin);
        if (ok) {
            if (setting) lock.setPasscode(pin);
            lock.setLastActiveMillis();
            onPinSuccess(attempts);
        } else {
            firstEntry = null;
            title.setText(setting ? "PIN-коды не совпадают. Придумайте PIN-код" : "Неверный PIN-код");
            onPinFailure(attempts);
        }
    }

    private void showDots() {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < getPinLength(); i++) s.append(i < entered.length() ? '●' : '○');
        dots.setText(s);
    }

    private TextView text(LinearLayout root, String value, int sp) {
        TextView t = new TextView(this);
        t.setText(value);
        t.setTextSize(sp);
        t.setTextColor(Color.BLACK);
        t.setGravity(Gravity.CENTER);
        t.setPadding(0, dp(8), 0, dp(8));
        root.addView(t);
        return t;
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
