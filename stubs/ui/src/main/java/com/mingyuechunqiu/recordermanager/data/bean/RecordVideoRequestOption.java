// Stand-in for RecorderManager's RecordVideoRequestOption: the file path to record to.
package com.mingyuechunqiu.recordermanager.data.bean;

public class RecordVideoRequestOption {
    private final String filePath;

    private RecordVideoRequestOption(String filePath) {
        this.filePath = filePath;
    }

    public String getFilePath() {
        return filePath;
    }

    public static class Builder {
        private String filePath;

        public Builder setFilePath(String filePath) {
            this.filePath = filePath;
            return this;
        }

        public RecordVideoRequestOption build() {
            return new RecordVideoRequestOption(filePath);
        }
    }
}
