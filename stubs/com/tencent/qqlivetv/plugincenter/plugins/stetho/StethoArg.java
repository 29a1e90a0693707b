// Stand-in for the app's plug-in centre API: one argument of a command, for its usage text.
package com.tencent.qqlivetv.plugincenter.plugins.stetho;

public class StethoArg {
    private final Builder mBuilder;

    private StethoArg(Builder builder) {
        mBuilder = builder;
    }

    public String getDescription() {
        return mBuilder.mDescription;
    }

    /**
     * Renders the argument as usage shows it: "[--id <mmkvId>]", "<key>", "< <localFilePath>",
     * "[reservedArg...]".
     */
    @Override
    public String toString() {
        Builder b = mBuilder;
        String text = (b.mValue != null ? "--" + b.mName + " <" + b.mValue + ">" : b.mName) + b.mSuffix;
        if (b.mOptional) {
            text = "[" + text + "]";
        } else if (b.mValue == null) {
            text = "<" + text + ">";
        }
        return b.mPrefix != null ? b.mPrefix + " " + text : text;
    }

    public static class Builder {
        private final String mName;
        private String mDescription = "";
        private String mValue;
        private String mPrefix;
        private String mSuffix = "";
        private boolean mOptional;

        public Builder(String name) {
            mName = name;
        }

        public Builder setDescription(String description) {
            mDescription = description;
            return this;
        }

        public Builder setOptional(boolean optional) {
            mOptional = optional;
            return this;
        }

        public Builder setValue(String value) {
            mValue = value;
            return this;
        }

        public Builder setPrefix(String prefix) {
            mPrefix = prefix;
            return this;
        }

        public Builder setSuffix(String suffix) {
            mSuffix = suffix;
            return this;
        }

        public StethoArg build() {
            return new StethoArg(this);
        }
    }
}
