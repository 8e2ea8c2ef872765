/*
 * A serializable status or error message. It holds a code whose sign marks errors, a text that is
 * either given directly or fetched from a string resource, and an optional payload, argument array
 * and pair of bounds. Only the five-argument constructor sets the bounds; the other constructors
 * leave them at 0.
 */
package calc2;

import com.garsavio.circuitcalculator.TheApp;

import java.io.Serializable;

public final class Message implements Serializable {
    public final int code;

    public final String text;

    public Object payload;

    public Object[] args;

    final double upperBound;

    final double lowerBound;

    public Message(int code, String text, String message) {
        this.code = code;
        this.text = text;
        this.payload = message;
        this.upperBound = 0.0D;
        this.lowerBound = 0.0D;
        this.args = null;
    }

    public Message(int code, int resId, String message) {
        this(code, resId, message, 0.0D, 0.0D);
    }

    /**
     * Only this constructor sets args; the others leave it null.
     */
    public Message(int code, int resId, Object payload, Object[] args) {
        this.code = code;
        this.text = TheApp.getStringById(resId);
        this.payload = payload;
        this.upperBound = 0.0D;
        this.lowerBound = 0.0D;
        this.args = args;
    }

    /**
     * Any negative code is an error, and zero or positive codes are not.
     */
    public final boolean isError() {
        return (this.code < 0);
    }

    /**
     * The arguments come lower bound first, then upper, matching the field names.
     */
    public Message(int code, int resId, String message, double lowerBound, double upperBound) {
        this.code = code;
        this.text = TheApp.getStringById(resId);
        this.payload = message;
        this.upperBound = upperBound;
        this.lowerBound = lowerBound;
        this.args = null;
    }
}
