/*
 * Describes a button that carries contact details: name, address, phone, email, company and home
 * page. Each detail is paired with a matching field-id string. The constructors set up the
 * SnappiiButton part, and the copy constructor also copies all twelve contact strings.
 */
package com.solrafen.snappii.config.controls;

public class AddToContactsButton extends SnappiiButton {

    /**
     * Every contact field starts as "" rather than null. Getters return "" until a setter stores
     * another value, which may be null.
     */
    private String name = "";
    private String nameFieldId = "";
    private String address = "";
    private String addressFieldId = "";
    private String phone = "";
    private String phoneFieldId = "";
    private String email = "";
    private String emailFieldId = "";
    private String company = "";
    private String companyFieldId = "";
    private String homePage = "";
    private String homePageFieldId = "";

    /**
     * Only the SnappiiButton(parent) constructor runs, so all contact fields keep their ""
     * defaults.
     */
    public AddToContactsButton(SnappiiButton parent) {
        super(parent);
    }

    /**
     * The implicit no-argument SnappiiButton constructor runs first, then only the control id is
     * set.
     */
    public AddToContactsButton(String controlId) {
        setControlId(controlId);
    }

    /**
     * The source is first passed to the SnappiiButton(parent) constructor, which builds the
     * inherited part. The twelve contact strings are then assigned directly. Strings are
     * immutable, so later setter calls on either object do not affect the other.
     */
    public AddToContactsButton(AddToContactsButton source) {
        this((SnappiiButton) source);
        name = source.name;
        nameFieldId = source.nameFieldId;
        address = source.address;
        addressFieldId = source.addressFieldId;
        phone = source.phone;
        phoneFieldId = source.phoneFieldId;
        email = source.email;
        emailFieldId = source.emailFieldId;
        company = source.company;
        companyFieldId = source.companyFieldId;
        homePage = source.homePage;
        homePageFieldId = source.homePageFieldId;
    }


    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getHomePage() {
        return homePage;
    }

    public void setHomePage(String homePage) {
        this.homePage = homePage;
    }

    /**
     * Each *FieldId pairs with the value field of the same name. Nothing in this class links or
     * checks the two.
     */
    public String getNameFieldId() {
        return nameFieldId;
    }

    public void setNameFieldId(String nameFieldId) {
        this.nameFieldId = nameFieldId;
    }

    public String getAddressFieldId() {
        return addressFieldId;
    }

    public void setAddressFieldId(String addressFieldId) {
        this.addressFieldId = addressFieldId;
    }

    public String getPhoneFieldId() {
        return phoneFieldId;
    }

    public void setPhoneFieldId(String phoneFieldId) {
        this.phoneFieldId = phoneFieldId;
    }

    public String getEmailFieldId() {
        return emailFieldId;
    }

    public void setEmailFieldId(String emailFieldId) {
        this.emailFieldId = emailFieldId;
    }

    public String getCompanyFieldId() {
        return companyFieldId;
    }

    public void setCompanyFieldId(String companyFieldId) {
        this.companyFieldId = companyFieldId;
    }

    public String getHomePageFieldId() {
        return homePageFieldId;
    }

    public void setHomePageFieldId(String homePageFieldId) {
        this.homePageFieldId = homePageFieldId;
    }
}
