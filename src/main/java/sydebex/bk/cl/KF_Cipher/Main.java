/*
 * Entry point that only forwards its arguments to App.main.
 */
package sydebex.bk.cl.KF_Cipher;

public class Main {
    public static void main(String[] args) {
        App.main(args);
    }
}
