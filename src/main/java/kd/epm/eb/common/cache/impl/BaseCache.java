/*
 * Immutable id, number and name held by every cached model object; the number doubles as its text
 * form.
 */
package kd.epm.eb.common.cache.impl;

import java.io.Serializable;

/** Id, number and name shared by the cached model objects. */
public class BaseCache implements Serializable {
    private final Long id;
    private final String number;
    private final String name;

    public BaseCache(Long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        // Only the number, so string concatenation and logs show the member or dimension number.
        return number;
    }
}
