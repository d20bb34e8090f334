package com.elbelio.lanvivan.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * RMIサーバのプロパティ.
 */
public class SanProperties extends Properties {

    private static final long serialVersionUID = 1L;

    /**
     * 空のプロパティを生成する.
     */
    public SanProperties() {
    }

    /**
     * プロパティファイルを読み込む.
     *
     * @param file プロパティファイル
     * @throws IOException 読み込めない場合
     */
    public SanProperties(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            load(in);
        }
    }

    /**
     * 全てのプロパティを複写する.
     *
     * @param target 複写先
     */
    public void copyTo(SanProperties target) {
        for (String name : stringPropertyNames()) {
            target.setProperty(name, getProperty(name));
        }
    }
}
