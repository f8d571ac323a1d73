/*
 * Update info from the version answer: version string, content, is_force flag, number and address.
 */
package cc.raldebex.raldebex.model;

public class Version {
    public String version;
    public String content;
    public String is_force;
    public int number;
    public String address;
}
