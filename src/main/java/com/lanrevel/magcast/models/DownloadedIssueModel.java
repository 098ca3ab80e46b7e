/*
 * Holds an issue number and its published value, both set once by the constructor and only read
 * afterwards.
 */
package com.lanrevel.magcast.models;

public class DownloadedIssueModel {
    private String issueNo;
    private int published;

    public DownloadedIssueModel(String issueNo, int published) {
        this.issueNo = issueNo;
        this.published = published;
    }

    public String getIssueNo() {
        return issueNo;
    }

    public int getPublished() {
        return published;
    }
}
