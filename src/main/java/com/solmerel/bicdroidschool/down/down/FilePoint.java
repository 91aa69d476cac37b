package com.solmerel.bicdroidschool.down.down;

/**
 * Where one download comes from and goes to: the file is saved as filePath/fileName.
 */
public class FilePoint {
    private final String url; // 下载地址
    private final String filePath; // 保存文件夹
    private final String fileName; // 文件名

    public FilePoint(String url, String filePath, String fileName) {
        this.url = url;
        this.filePath = filePath;
        this.fileName = fileName;
    }

    public String getUrl() {
        return url;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getFileName() {
        return fileName;
    }
}
