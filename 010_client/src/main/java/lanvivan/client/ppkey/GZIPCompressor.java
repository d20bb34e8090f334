/*
 * Compresses one file into gzip format in a single call to compress(), reading it in chunks of a
 * configurable size. The constructors reject a null or directory target and derive the output path
 * through correctedOutputFileName, which adds ".gz" unless the name already ends with it. Without
 * an explicit output, the result goes next to the target as "<name>.gz". compress and
 * setBufferSize both lock the instance, so a size change waits for a running compression to
 * finish. main runs a compression from the command line.
 */
package lanvivan.client.ppkey;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

/**
 * 指定したファイルをGZIP形式に圧縮します。
 */
public class GZIPCompressor {
	
	// static ///////////////////////////////////////////////////////////////
	
	/** このクラスが標準で使用する圧縮結果ファイルの拡張子。{@value} */
	public static final String GZIP_EXTENSION = ".gz";
	
	/** 入出力データ転送用のバッファ 64KB */
	private static final int BUFFER_SIZE = 0x010000;
	
	
	// members //////////////////////////////////////////////////////////////
	
	/** 圧縮対象のファイルです */
	private File targetFile;
	
	/** 圧縮結果の出力先ファイル名を表す */
	private File outputFile;
	
	/**
	 * Length in bytes of the read array created by each compress call; it starts at BUFFER_SIZE
	 * (65536) and changes only through setBufferSize.
	 */
	private int bufferSize;
	
	
	// constructors //////////////////////////////////////////////////////////
	
	/**
	 * 圧縮対象ファイルを指定して、圧縮結果の出力先は対象ファイルと同じフォルダ
	 * 内に、ファイル名に「.gz」拡張子が追加されたものとして、このオブジェクトを
	 * 構築します。
	 * @param target 圧縮対象
	 * @throws IOException 圧縮対象が{@code null}またはディレクトリの場合に
	 *                     発生します。
	 */
	public GZIPCompressor( File target ) throws IOException {
		// The null output makes the two-argument constructor derive "<target name>.gz" in the
		// target's folder.
		this(target, null);
	}
	
	/**
	 * 圧縮対象と出力先を指定して、このオブジェクトを構築します。
	 * @param target 圧縮対象
	 * @param out    圧縮結果の出力先。ここで「.gz」拡張子は省略しても
	 *               結果ファイル名には付加されます。{@code null}を指定すると、
	 *               {@code target}と同じフォルダ内に、同一ファイル名に「.gz」
	 *               拡張子を付加したものとして出力先を設定します。
	 * @throws IOException 圧縮対象が{@code null}またはディレクトリの場合に
	 *                     発生します。
	 */
	public GZIPCompressor( File target, File out ) throws IOException {
		// Existence is not checked here: a missing file is not a directory, so it passes and fails
		// only when compress opens it with FileInputStream.
		if (target == null || target.isDirectory()) {
			throw new IOException("An illegal target was specified.");
		}
		this.targetFile = target;
		
		if (out == null) {
			// For example, target /data/log.txt gives output /data/log.txt.gz.
			this.outputFile = correctedOutputFileName(targetFile);
		}
		else {
			// An output named "result" becomes "result.gz", while "result.gz" is kept as it is.
			this.outputFile = correctedOutputFileName(out);
		}

		this.bufferSize = BUFFER_SIZE;
	}
	
	
	// accessors ////////////////////////////////////////////////////////////
	
	/**
	 * 圧縮対象のファイルを取得します。
	 * @return 圧縮対象のファイル
	 */
	public File getTargetFile() {
		return targetFile;
	}
	
	/**
	 * 圧縮結果の出力先を取得します。
	 * @return 圧縮結果の出力先
	 */
	public File getOutputFile() {
		return outputFile;
	}
	
	/**
	 * ファイルの圧縮時に使用するバッファサイズを取得/設定します。
	 * @return バッファサイズ（既定値 64KB）
	 */
	public int getBufferSize() {
		return this.bufferSize;
	}
	
	/**
	 * The value is used directly as the array length at the next compress call; the lock stops it
	 * from changing while compress is running.
	 */
	public synchronized void setBufferSize( int bufferSize ) {
		this.bufferSize = bufferSize;
	}

	// Worker ///////////////////////////////////////////////////////////////
	
	/**
	 * 圧縮対象ファイルを圧縮し、指定の出力ファイルに出力します。
	 * 既に出力ファイルが存在する場合は上書きします。
	 * @throws IOException
	 */
	public synchronized void compress() throws IOException {
		FileInputStream fis = null;
		GZIPOutputStream gzipos = null;
		try {
			// FileOutputStream below truncates an existing file, which gives the overwrite
			// behaviour described above.
			if (outputFile.exists() == false)
				outputFile.createNewFile();
			
			// fos has no close of its own; it is closed when gzipos, which wraps it, is closed.
			FileOutputStream fos = new FileOutputStream(outputFile);
			
			fis   = new FileInputStream(targetFile);
			gzipos = new GZIPOutputStream(fos);
			
			// バッファ単位で読み込みながら圧縮
			byte[] buffer = new byte[bufferSize];
			// read returns -1 at end of input and may fill only part of the buffer, so only
			// readLen bytes are written each time. An empty input skips the loop and still
			// produces a valid gzip file holding only the header and trailer.
			int readLen   = fis.read(buffer);
			while (readLen != -1) {
				gzipos.write(buffer, 0, readLen);
				readLen = fis.read(buffer);
			}
			// finish writes the gzip trailer (CRC and length). gzipos is then set to null so the
			// finally block does not close it a second time.
			gzipos.finish();
			gzipos.close();
			gzipos = null;
			
		}
		finally {
			// On success only fis is still open here; after a failure gzipos is non-null and gets
			// finished and closed. Errors during this cleanup are printed, not thrown, so the
			// original exception still propagates.
			if (fis != null) try { fis.close(); } catch (Exception e) { e.printStackTrace(System.err); }
			if (gzipos != null)
				try { gzipos.finish(); gzipos.flush(); gzipos.close(); } catch (Exception e) { e.printStackTrace(System.err); }
		}
	}

	
	// helper ///////////////////////////////////////////////////////////////
	
	/**
	 * 指定されたファイル名に補正を加えて返します。
	 * 具体的には拡張子に「.gz」が設定されていなければ、末尾に「.gz」を追加し
	 * ます。
	 * @param file
	 * @return ファイル名を補正したファイルオブジェクト
	 */
	public static File correctedOutputFileName( File file ) {
		// A null argument gives a null result; the constructors never pass null.
		File result = null;
		
		if (file != null) {
			// A bare file name has no parent, and new File(null, name) then yields a relative
			// path.
			File parentDir = file.getParentFile();
			String fileName = file.getName();
			// The match is case-sensitive, so "a.GZ" becomes "a.GZ.gz".
			if (fileName.endsWith(GZIP_EXTENSION) == false)
				fileName = fileName.concat(GZIP_EXTENSION);
			
			result = new File(parentDir, fileName);
		}
		
		return result;
	}
	
	
	// debug ////////////////////////////////////////////////////////////////
	
	public static void main( String[] args ) {
		// args[0] is the target and the optional args[1] is the output.
		if (args.length == 0)
			throw new RuntimeException("圧縮対象を指定してください。");
		
		File target = new File(args[0]);
		File out = null;
		if (args.length > 1)
			out = new File(args[1]);
		
		try {
			GZIPCompressor compressor = new GZIPCompressor(target, out);
			System.out.println(new StringBuffer().append("圧縮対象:").append(compressor.getTargetFile()).toString());
			System.out.println(new StringBuffer().append("  出力先:").append(compressor.getOutputFile()).toString());
			System.out.println(new StringBuffer().append("バッファサイズ:").append(compressor.getBufferSize()).toString());
			
			compressor.compress();
			System.out.println();
			System.out.println("compress completed.");
		}
		catch (Exception e) {
			// Every failure, including a rejected target, is only printed, so main returns
			// normally.
			e.printStackTrace(System.err);
		}
	}
	

}
