/*
 * A serializable value that carries one field number, set in the constructor and only read after
 * that.
 */
package kd.sdk.epm.eb.pojo;

import java.io.Serializable;

/**
 * A column a plugin adds: the number of the member field it fills.
 */
public class EbSdkHeader implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String numberString;

    public EbSdkHeader(String numberString) {
        this.numberString = numberString;
    }

    public String getNumberString() {
        return numberString;
    }
}
