/*
 * Mutable holder of three texts with plain getters and setters. No field is checked or defaulted,
 * so each stays null until set, and the roll-up sign is kept as whatever text was given.
 */
package kd.epm.eb.olap.service.view.bean.vo;

/**
 * A member row as edited or imported: number, name and roll-up sign (see AggOprtEnum).
 */
public class MemberVO {

    private String number;
    private String name;
    private String aggoprt;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAggoprt() {
        return aggoprt;
    }

    public void setAggoprt(String aggoprt) {
        this.aggoprt = aggoprt;
    }
}
