/*
 * Holds one manual entry's number, title and body text in final fields, set in the constructor and
 * read back through the getters.
 */
package com.ixreno.contro.gearphone.module.main.bean;

/**
 * One numbered entry of the manual.
 */
public class ManualBean {

    private final String m_num;
    private final String m_title;
    private final String m_context;

    public ManualBean(String num, String title, String context) {
        m_num = num;
        m_title = title;
        m_context = context;
    }

    public String getM_num() {
        return m_num;
    }

    public String getM_title() {
        return m_title;
    }

    public String getM_context() {
        return m_context;
    }
}
