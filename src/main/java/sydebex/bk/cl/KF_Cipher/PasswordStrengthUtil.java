/*
 * Scores a password by its length and character classes, then shows the rating on a progress bar
 * and a label.
 */
package sydebex.bk.cl.KF_Cipher;

import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;

public class PasswordStrengthUtil {

    public enum Strength { VERY_WEAK, WEAK, MODERATE, STRONG, VERY_STRONG }

    /**
     * The score adds one each for a length of at least 8, 12 and 16, and one each for a lowercase
     * letter, an uppercase letter, a digit and a listed special character, giving 0 to 7.
     * Passw0rd! (9 characters) scores 5, which is STRONG, and abcdefgh scores 2, which is WEAK.
     */
    public static Strength evaluate(String password) {
        if (password == null || password.isEmpty()) return Strength.VERY_WEAK;
        int n = password.length();
        boolean hasLower   = password.chars().anyMatch(Character::isLowerCase);
        boolean hasUpper   = password.chars().anyMatch(Character::isUpperCase);
        boolean hasDigit   = password.chars().anyMatch(Character::isDigit);
        // Space and underscore are in this set, while symbols not listed add nothing.
        boolean hasSpecial = password.chars().anyMatch(c -> "!@#$%^&*()-+[]{}|;':\",./<>?`~\\_ ".indexOf(c) >= 0);
        int score = 0;
        if (n >= 8)  score++;
        if (n >= 12) score++;
        if (n >= 16) score++;
        if (hasLower)   score++;
        if (hasUpper)   score++;
        if (hasDigit)   score++;
        if (hasSpecial) score++;
        if (score <= 1) return Strength.VERY_WEAK;
        if (score == 2) return Strength.WEAK;
        if (score == 3) return Strength.MODERATE;
        if (score <= 5) return Strength.STRONG;
        return Strength.VERY_STRONG;
    }

    /**
     * Each level sets a fixed fill fraction, a label text and the bar's -fx-accent colour.
     */
    public static void applyToUI(String password, ProgressBar bar, Label label) {
        Strength s = evaluate(password);
        if (s == Strength.VERY_WEAK)  { bar.setProgress(0.10); label.setText("Very Weak");   setBarColor(bar, "#e74c3c"); }
        else if (s == Strength.WEAK)  { bar.setProgress(0.30); label.setText("Weak");        setBarColor(bar, "#e67e22"); }
        else if (s == Strength.MODERATE) { bar.setProgress(0.55); label.setText("Moderate"); setBarColor(bar, "#f1c40f"); }
        else if (s == Strength.STRONG){ bar.setProgress(0.80); label.setText("Strong");      setBarColor(bar, "#27ae60"); }
        else                          { bar.setProgress(1.00); label.setText("Very Strong"); setBarColor(bar, "#1a8a4a"); }
    }

    private static void setBarColor(ProgressBar bar, String hex) {
        bar.setStyle("-fx-accent: " + hex + ";");
    }
}
