/*
 * Plain holder of six text values describing a company, each null until its setter is called.
 */
package kd.data.idi.data;

/**
 * Business information of a company. The panel reads the catalog fields by their declared names, so each
 * catalog is a String field of this class.
 */
public class Company {
    private String companyName;
    private String state;
    private String legalPerson;
    /**
     * Text, not a number, so any unit or currency stays inside the string as supplied, and
     * arithmetic or sorting on it needs parsing first.
     */
    private String registCapital;
    /**
     * A text date whose format is whatever the setter receives; nothing here parses or checks it.
     */
    private String establishDate;
    /**
     * Like every field here, a String, with no length or format check.
     */
    private String address;

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getLegalPerson() {
        return legalPerson;
    }

    public void setLegalPerson(String legalPerson) {
        this.legalPerson = legalPerson;
    }

    public String getRegistCapital() {
        return registCapital;
    }

    public void setRegistCapital(String registCapital) {
        this.registCapital = registCapital;
    }

    public String getEstablishDate() {
        return establishDate;
    }

    public void setEstablishDate(String establishDate) {
        this.establishDate = establishDate;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
