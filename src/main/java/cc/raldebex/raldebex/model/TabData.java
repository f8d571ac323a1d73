/*
 * One entry of the data_tab answer: a tab name and its url.
 */
package cc.raldebex.raldebex.model;

public class TabData {
    public String tab_name;
    public String url;
}
