package app.geom;

/**
 * The coordinate format in force while a file is parsed: how many integer and decimal digits a
 * coordinate number carries. The parser changes it in place when it reads an FS parameter.
 */
public final class FormatSpec {

    private int integers, decimals;

    public FormatSpec(int integers, int decimals) {
        setDigits(integers, decimals);
    }

    public void setDigits(int integers, int decimals) {
        this.integers = integers;
        this.decimals = decimals;
    }

    public int integerDigits() {
        return integers;
    }

    public int decimalDigits() {
        return decimals;
    }
}
