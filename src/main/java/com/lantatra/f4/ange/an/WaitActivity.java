/*
 * Shows a waiting screen while it fetches extra image zip archives, unpacks them into the app's
 * private files directory and then moves to the next screen. At creation it starts two background
 * requests side by side: one stores an auth token, the other reads the next version, the archive
 * count and a base URL. It then downloads each archive not yet marked as done. A comma-separated
 * flag string in settings records which archives succeeded, so later runs retry only the failed
 * ones. While this runs, a timer cycles loading images and voice clips; a failure or a partial
 * result opens a retry dialog instead.
 */
package com.lantatra.f4.ange.an;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lantatra.f4.ange.an.contants.AppUrl;
import com.lantatra.f4.ange.an.contants.Settings;
import com.lantatra.f4.ange.an.util.ActivityIndicatorView;
import com.lantatra.f4.ange.an.util.AuthUtils;
import com.lantatra.f4.ange.an.util.BackgroundLoader;
import com.lantatra.f4.ange.an.util.Logger;
import com.lantatra.f4.ange.an.util.Misc;
import com.lantatra.f4.ange.an.util.NoahUtils;
import com.lantatra.f4.ange.an.util.SettingUtils;
import com.lantatra.f4.ange.an.util.VoiceUtils;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import org.apache.commons.lang3.StringUtils;

public class WaitActivity extends AbstractMoveNextActivity
{
	private Handler handler;

	/**
	 * Index shared by the loading image array and the voice list; clearTimer does not reset it, so
	 * the animation resumes from the image where it stopped.
	 */
	private int current_index = 0;
	private int diff = 1;

	private List<String> voiceMp3List;

	/**
	 * Finalized with the application context in onDestroy.
	 */
	private NoahUtils noah = NoahUtils.get();
	private VoiceUtils voice = new VoiceUtils(this);

	private ActivityIndicatorView indicatorView ;
	private Runnable runnable;

	//setting
	private SettingUtils settings = null;

	// 画像ダウンロードのURL
	public String m_strResultUrl = null;

	// 次のバージョンとzip数
	public int m_nVerNext = 0;
	/**
	 * Written by the info task on its background thread and read by the zip task and its progress
	 * updates, which start only after that task has finished.
	 */
	public int m_nZipMax = 0;

	//-----------------------------------------------------
	// 画像zipファイルの情報を取得するためのTask
	private AsyncTask<Uri.Builder, Void, String> m_httpTask_info = null;

	// 画像zipファイルをダウンロードするためのTask
	private AsyncTask<Uri.Builder, Integer, String> m_httpTask_zip = null;

	//-----------------------------------------------------
	private boolean m_is_popup = false;

	// アニメーションのタイマーに利用
	private Handler animationHandler = new Handler();

	// Constructor
	public WaitActivity()
	{
		super(R.layout.activity_wait, MainActivity.class, false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// ナビゲーションバーを隠す
		if(Build.VERSION.SDK_INT != Build.VERSION_CODES.N){
			Misc.hideNavigation(this);
		}

		// 画面をスリープにさせない
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Used to post progress updates to the main thread.
		handler = new Handler();

		// Nine clip names, one for each of the nine loading images in setAnimation, so each image
		// tick plays the clip with the same index.
		voiceMp3List = new LinkedList<String>();
		voiceMp3List.add("voice_dlwait_01");
		voiceMp3List.add("voice_dlwait_02");
		voiceMp3List.add("voice_dlwait_03");
		voiceMp3List.add("voice_dlwait_04");
		voiceMp3List.add("voice_dlwait_05");
		voiceMp3List.add("voice_dlwait_06");
		voiceMp3List.add("voice_dlwait_07");
		voiceMp3List.add("voice_dlwait_08");
		voiceMp3List.add("voice_dlwait_09");

		try {
			// A failure here is rethrown unchecked, which aborts the activity's creation.
			ResourceIdConverter.get().build(getApplicationContext());
		} catch(Exception e) {
			throw new RuntimeException(e);
		}

		// 設定ファイルを読み込む
		this.settings = new SettingUtils(this.getApplicationContext());

		// 画像の取得開始
		this.downloadImages();
		// OAuthトークンを取得する
		getToken();
	}

	/**
	 * Sends the login page request with the game user id and the stored image version as headers.
	 * On HTTP 200 the body is stored as the auth token only if it is at most 200 characters long
	 * and contains no "<!DOCTYPE", which filters out an HTML page sent in place of a token. It
	 * runs alongside the image download and does not affect the screen flow.
	 */
	private void getToken() {
		try
		{
			URL urlApi;
			String preUrl = "product";
			// The literal is compared against "production", so this picks which form of the login
			// URL is used.
			if( preUrl.equals("production") )
			{
				// 本番
				urlApi = new URL(Misc.sslUrl(AppUrl.LoginPage));
			}
			else
			{
				// 開発
				urlApi = new URL(Misc.url(AppUrl.LoginPage));
			}
			settings = new SettingUtils(this.getApplicationContext());

			// 画像バージョン数を取得
			int nVer = settings.getInteger(Settings.ZIP_DL_VERSION, 0);

			HttpURLConnection con = (HttpURLConnection) urlApi.openConnection();
			con.setUseCaches(false);
			con.addRequestProperty("F4S_IOS_USER_ID", NoahUtils.get().getGameUserId());
			con.addRequestProperty("ver", String.valueOf(nVer));

			AsyncTask<HttpURLConnection, Void, Void> taskLoadPage =
					new BackgroundLoader(new BackgroundLoader.Handler(){

						@Override
						public void handle(BackgroundLoader.LoadedInfo info)	{
							if(info==null){
								return;
							}
							if (info.statusCode == HttpURLConnection.HTTP_OK){

								final String data = info.data;

								int length = data.length();
								// A 200-character body passes; a 201-character body, or any body
								// that contains "<!DOCTYPE", is ignored.
								boolean isOK = (length <= 200 && !data.contains("<!DOCTYPE"));

								//OAuthトークンを更新する
								if (isOK){
									AuthUtils.setAuthToken(data);
								}
							}
						}
					});

			taskLoadPage.execute(con);
		}
		catch (Exception e) {
			Logger.e("ERROR", "getToken failed.", e);
		}
	}




	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	// 画像ダウンロード処理
	private void downloadImages()
	{
		// 画像zipファイルの情報を取得
		getDownloadUrl();
	}

	// 画像zipファイルの情報を取得
	private void getDownloadUrl()
	{
		// Asks the server for the archive info for the stored version. A body of three
		// comma-separated fields, such as "5,12,base", sets m_nVerNext=5 and m_nZipMax=12 and
		// returns "base". Any other field count returns "MENTE". A non-200 response or an I/O
		// error returns null.
		AsyncTask<Uri.Builder, Void, String> task = new AsyncTask<Uri.Builder, Void, String>() {
			@Override
			protected String doInBackground(Uri.Builder... params) {
				HttpURLConnection hc = null;
				InputStream inputStream = null;
				String result = null;
				try {
					int nVer = settings.getInteger(Settings.ZIP_DL_VERSION, 0);
					String strUrl = String.format("%s?ver=%d",
							Misc.url(AppUrl.CheckAdditionalImageFilePage), nVer );

					hc = (HttpURLConnection) new URL(strUrl).openConnection();
					hc.setRequestMethod("GET");
					hc.setUseCaches(false);
					hc.setDefaultUseCaches(false);
					hc.addRequestProperty("F4S_IOS_USER_ID", settings.getGameUserId());
					hc.connect();

					if (hc.getResponseCode() == HttpURLConnection.HTTP_OK)
					{
						inputStream = hc.getInputStream();

						StringBuilder builder = new StringBuilder();

						// バイトバッファの定義（1Kバイト）
						byte[] buf = new byte[1024];

						// データの読み込み（読めた分だけ）
						int len;
						// Stops on the first read that returns 0 or less, and decodes each chunk
						// separately with the platform default charset.
						while ((len = inputStream.read(buf)) > 0) {
							builder.append(new String(buf, 0, len));
						}

						// 文字列に変換
						String strResult = builder.toString();

						// カンマで分割する
						String strTmp[] = strResult.split(",",-1);
						// The -1 limit keeps trailing empty fields, so "5,12," still counts as
						// three fields, with an empty URL.
						if( strTmp.length == 3 )
						{
							// A non-numeric field throws NumberFormatException, which the catches
							// below do not handle.
							m_nVerNext = Integer.valueOf(strTmp[0]);
							m_nZipMax = Integer.valueOf(strTmp[1]);
							result = strTmp[2];
							m_strResultUrl = result;
						}
						else
						{
							// 形式が異なる場合はMENTEとする
							result = "MENTE";
						}
					}
				}
				catch (MalformedURLException e) {
					Logger.e("HTTP", "error occured", e);
				}
				catch (IOException e) {
					Logger.e("HTTP", "error occured", e);
				}
				finally {
					if (hc != null) {
						hc.disconnect();
					}
					if (inputStream != null) {
						try {
							inputStream.close();
						}
						catch (IOException e) {
						}
					}
				}
				if( result!=null )
					Logger.i(result);
				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				if (result != null) {

					//-----------------------------------------------------
					// メンテナンスの場合
					if( result.equalsIgnoreCase("MENTE") )
					{
						// 次の画面へ
						moveNext();
					}
					else
					{
						// 取得ファイルのURLがあるので、画像ファイルを取得
						getImageFiles(result);
					}
					//-----------------------------------------------------
				}
				else
				{
					//-----------------------------------------------------
					// 通信に失敗した場合
					WaitActivity.this.showPopup(0, 0, null);
					//-----------------------------------------------------
				}
				m_httpTask_info = null;
			}
		};

		task.execute((Uri.Builder) null);

		m_httpTask_info = task;
	}

	// 画像ファイルの取得
	protected void getImageFiles(final String resultBase)
	{
		// Downloads and unpacks each archive index 0 to m_nZipMax-1 that is not already flagged
		// "1". After each index it saves the updated flags, so a cancel or crash keeps the
		// finished work.
		AsyncTask<Uri.Builder, Integer, String> task = new AsyncTask<Uri.Builder, Integer, String>() {

			@Override
			protected void onProgressUpdate(final Integer... values) {
				//メインスレッドに対する処理
				handler.post(new Runnable(){

					@Override
					public void run() {
						ProgressBar progressBar = (ProgressBar)findViewById(R.id.progressBar1);
						// values are {bytesRead, contentLength, nFailed, nDone}. Example:
						// nFailed=4, nDone=1, half the current file read and m_nZipMax=4 gives 25
						// + 50/4 = 37 percent.
						int position = (int) (100. / values[2] * values[3]
								+ values[0] * 100. / values[1] / m_nZipMax);
						progressBar.setProgress(position);
						TextView textView = (TextView)findViewById(R.id.TextViewFileCount);
						// Counts the file being downloaded as done. With m_nZipMax=4, nFailed=4
						// and nDone=1, this gives (4-4+1+1)/4*100 = 50%.
						textView.setText(m_nZipMax > 0 ? String.format(Locale.JAPAN, "%d%%", 
								(int)((double)(m_nZipMax - values[2] + values[3] + 1) / m_nZipMax * 100d)) : "0%");
					}
				});
			}

			@Override
			protected String doInBackground(Uri.Builder... params) {
				// Normalizes the saved flags to exactly m_nZipMax single-character entries,
				// padding missing ones and turning anything other than "1" into "0". Example:
				// m_nZipMax=3 and stored "1,x" give "1,0,0" with nFailed=2.
				String strWork = settings.getString(Settings.ZIP_DL_FILE, "0");
				String strTmp[] = strWork.split(",",-1);
				StringBuffer strZipFlag = new StringBuffer();
				int nFailed = 0;
				for( int i=0; i<m_nZipMax; i++ )
				{
					// ダウンロードに失敗した場合、0を立てる
					String s = "0";
					if( i < strTmp.length )
						s = strTmp[i];

					if( s.equalsIgnoreCase("1") )
					{}
					else
					{
						s = "0";
						nFailed++;
					}

					// Keeps the layout "f,f,f", so flag j sits at character j*2, which the replace
					// below relies on.
					if( i<m_nZipMax-1 )
						strZipFlag.append(s + ",");
					else
						strZipFlag.append(s);
				}

				// The new version is saved before any archive downloads, so the next info request
				// is made with m_nVerNext even if this run fails.
				settings.setInt(Settings.ZIP_DL_VERSION,
						m_nVerNext);

				String strChar = settings.getString(Settings.VOICE_TYPE, "1");

				int nDone = 0;
				for( int j=0; j<m_nZipMax; j++ )
				{
					// ダウンロード済みなら飛ばす
					boolean isSuccess = true;
					if( j < strTmp.length && strTmp[j].equalsIgnoreCase("1") )
					{
					}
					else
					{
						String strUrl = "";
						// Voice type "2" swaps the trailing "ange.zip" for "light/ange"; otherwise
						// only ".zip" is removed. Example: base "a/ange.zip" and j=3 give
						// "a/ange03.zip", or "a/light/ange03.zip" for type 2; j=12 gives
						// "a/ange12.zip".
						if("2".equals(strChar)) {
							strUrl = StringUtils.substringBeforeLast(resultBase, "ange.zip")
									+ "light/ange";
						} else {
							strUrl = StringUtils.substringBeforeLast(resultBase, ".zip");
						}
						if(j<10) {
							strUrl += "0";
						}
						strUrl +=  j + ".zip";

						Logger.d("getImageFiles#doInBackground():" + strUrl);
//---------------------------------------------------------------------------------------
						boolean result = false;
						HttpURLConnection hc = null;
						// The archive is saved under its last path segment in the private files
						// directory and deleted again after unpacking.
						String fileName = StringUtils.substringAfterLast(strUrl, "/");
						DataInputStream inputStream = null;
						DataOutputStream outputStream = null;
						try {
							hc = (HttpURLConnection) new URL(
									strUrl).openConnection();
							hc.setRequestMethod("GET");
							hc.setUseCaches(false);
							hc.setDefaultUseCaches(false);
							hc.connect();
							if (hc.getResponseCode() == HttpURLConnection.HTTP_OK) {
								inputStream = new DataInputStream(
										hc.getInputStream());
								outputStream = new DataOutputStream(
										new BufferedOutputStream(
												openFileOutput(fileName,
														MODE_PRIVATE)));
								byte[] buf = new byte[1024 * 256];
								int len = 0;
								// Starts at 100 so the first non-empty read reports progress at
								// once; after that, progress is reported every 100 reads.
								int i = 100;// 100回の読み込みに一度リポートする
								int size = 0;// 結果のバイト数
								while (-1 != (len = inputStream.read(buf))) {
									// 0のときは無視
									if (0 != len) {
										outputStream.write(buf, 0, len);
										i++;
										// 100回の読み込みに1回リポートする
										size += len;
										if (i >= 100) {
											publishProgress(size, hc.getContentLength(), nFailed, nDone);
											i = 0;
										}
									}
									// キャンセルされたら抜ける
									if (isCancelled()) {
										break;
									}
								}
								// Reaching the end of the stream counts as success only if the
								// task was not cancelled meanwhile.
								result = !isCancelled();// キャンセルされていないことを
														// 確認する

							}
						} catch (MalformedURLException e) {
							e.printStackTrace();
						} catch (NullPointerException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						} finally {
							if (inputStream != null) {
								try {
									inputStream.close();
								} catch (IOException e) {
								}
							}
							if (outputStream != null) {
								try {
									outputStream.close();
								} catch (IOException e) {
								}
							}
						}
						if (result) {
							// Reset so that an archive that yields no extracted file counts as
							// failed; each fully written entry sets it back to true.
							isSuccess = false;
							// ストレージにあるzipを解凍
							BufferedOutputStream bufferedOutputStream = null;
							ZipInputStream zipInputStream = null;
							try {
								zipInputStream = new ZipInputStream(
										openFileInput(fileName));
								// 今度はzipの中の個々のファイルに対するentry
								ZipEntry zipEntry;

								while ((zipEntry = zipInputStream.getNextEntry()) != null)
								{
									if (zipEntry.isDirectory()) {
										continue;
									}
									// 展開先がアプリのフォルダ外となるエントリは飛ばす
									if (!isInsideFilesDir(zipEntry.getName())) {
										zipInputStream.closeEntry();
										continue;
									}
									// zipEntryからフォルダ情報を作成する
									File zipCurrentPath = new File(
											zipEntry.getName());
									// エントリ名をルートからのパスとし、出力先の相対パスとして扱う
									String pathName = new File(
											File.separator, zipCurrentPath.getPath())
											.toString();
									File dirPath = getFilesDir();
									// フォルダをここまでに逐次作成
									while (pathName.contains("/")) {
										String dirName = pathName
												.substring(
														0,
														pathName.indexOf("/") + 1);
										dirPath = new File(dirPath,
												dirName);
										if (!dirPath.exists()) {
											// Creates one level per pass; a failed mkdir is not
											// checked, and the later FileOutputStream then throws
											// an IOException that marks the archive failed.
											dirPath.mkdir();
										}
										pathName = pathName
												.substring(pathName
														.indexOf("/") + 1);
										// キャンセルされたら抜ける
										if (isCancelled()) {
											break;
										}
									}
									// キャンセルされたら抜ける
									if (isCancelled()) {
										zipInputStream.closeEntry();
										break;
									}
									File outputFile = new File(dirPath,
											pathName);
									bufferedOutputStream = new BufferedOutputStream(
											new FileOutputStream(outputFile));
									int count;
									byte data[] = new byte[1024 * 1024];
									while ((count = zipInputStream.read(data)) != -1) {
										bufferedOutputStream.write(data, 0,
												count);
										if (isCancelled()) {
											break;
										}
									}
									zipInputStream.closeEntry();
									// Closed here for every entry; the finally block only closes
									// the stream of the last entry once more.
									bufferedOutputStream.close();
									// キャンセルされたら抜ける
									if (isCancelled()) {
										isSuccess = false;
										break;
									}
									else {
										isSuccess = true;
									}
								}
							} catch (ZipException e) {
								e.printStackTrace();
								isSuccess = false;
							} catch (IOException e) {
								e.printStackTrace();
								isSuccess = false;
							} finally {
								if (bufferedOutputStream != null) {
									try {
										bufferedOutputStream.close();
									} catch (IOException e) {
									}
								}
								if (zipInputStream != null) {
									try {
										zipInputStream.close();
									} catch (IOException e) {
									}
								}
							}
//---------------------------------------------------------------------------------------
						}
						else
						{
							// ダウンロードに失敗した場合はfalse
							isSuccess = false;
						}

						// ダウンロード済みのファイルは削除する
						File file = new File(getFilesDir(), fileName);
						if( file.exists() )
						{
							file.delete();
						}

						// 完了数をカウント
						nDone++;

						// キャンセルされたら、抜ける
						if( isCancelled() )
							return null;
					}

					// ダウンロード結果フラグを変更する
					int nIndex = j*2;
					// Skipped indexes keep isSuccess true, so their "1" is written back unchanged.
					strZipFlag.replace(nIndex, nIndex + 1, isSuccess ? "1" : "0");
					settings.setString(Settings.ZIP_DL_FILE,
							strZipFlag.toString());

					// キャンセルされたら、抜ける
					if( isCancelled() )
						return null;
				}
				return null;
			}

			// Sets the first-launch flag whatever the outcome, then counts "1" flags among the
			// first m_nZipMax entries. Fewer than m_nZipMax opens the retry dialog with the
			// success count; otherwise the screen moves on.
			@Override
			protected void onPostExecute(String result) {
				//-----------------------------------------------------
				// 初回起動フラグを設定
					settings.setInt(Settings.IS_FIRST_LAUNCH, 1);
				//-----------------------------------------------------

				String strWork = settings.getString(Settings.ZIP_DL_FILE, "0");
				String strTmp[] = strWork.split(",",-1);
				int nSuccess = 0;
				for( int i=0; i<m_nZipMax; i++ )
				{
					// 成功数をカウント
					if( i < strTmp.length && strTmp[i].equalsIgnoreCase("1") )
					{
						// 成功しているとき
						nSuccess++;
					}
				}

				if( m_nZipMax > nSuccess )
				{
					// 一部ダウンロード失敗した場合、ポップアップ
					WaitActivity.this.showPopup(nSuccess, m_nZipMax, null);
				}
				else
				{
					// 次の画面へ
					moveNext();
				}
				m_httpTask_zip = null;
			}

			@Override
			protected void onCancelled() {
			}
		};

		task.execute((Uri.Builder) null);

		m_httpTask_zip = task;
	}

	// エントリ名の展開先がgetFilesDir()の中に収まるか
	private boolean isInsideFilesDir(String entryName) throws IOException
	{
		// Canonical paths resolve ".." and links. Example: "../x" resolves to the parent of the
		// files directory and fails the prefix test. Requiring the trailing separator rejects the
		// directory itself and sibling names that only share a prefix.
		File base = getFilesDir().getCanonicalFile();
		File target = new File(base, entryName).getCanonicalFile();
		return target.getPath().startsWith(base.getPath() + File.separator);
	}

	/**
	 * Stops the animation and voice, fills the progress bar and blanks the display before handing
	 * off to the base class.
	 */
	@Override
	protected void moveNext()
	{
		// タイマーを終了しておく
		clearTimer();

		// 音声を終了しておく
		voice.stop(false);

		// プログレスバーを完了にする
		ProgressBar progressBar = (ProgressBar)findViewById(R.id.progressBar1);
		progressBar.setProgress(100);

		// 画面表示をクリア
		clearDisp();

		super.moveNext();
	}

	@Override
	protected void onPause()
	{
		// 音声を停止する
		voice.stop(false);

		clearTimer();

		super.onPause();
	}

	@Override
	protected void onResume() {
		// ポップアップ表示ではない場合、アニメーション表示
		if( !m_is_popup )
		{
			setAnimation();
		}

		super.onResume();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		// cancel(true) also interrupts the running thread; each loop checks isCancelled and
		// returns early.
		if (m_httpTask_info != null) {
			m_httpTask_info.cancel(true);
		}
		if (m_httpTask_zip != null) {
			m_httpTask_zip.cancel(true);
		}
		noah.finalize(this.getApplicationContext());
		
		super.onDestroy();		
	}

	/**
	 * Removes the pending animation tick and the spinner view; each part is guarded, so repeated
	 * calls do nothing more.
	 */
	private void clearTimer()
	{
		if(runnable != null){
			animationHandler.removeCallbacks(runnable);
			runnable = null;
		}
		if (indicatorView != null) {
			ViewGroup viewGroup = (ViewGroup)findViewById(R.id.waitLayout1);
			viewGroup.removeView(indicatorView);
			indicatorView = null;
		}
	}

	/**
	 * Starts a timer that shows the next loading image after one second and then every 30 seconds,
	 * playing the voice clip with the same index. After the ninth image it wraps to index 0. It
	 * also adds a centered 75x75 activity indicator if none is present.
	 */
	private void setAnimation()
	{
		// タイマーを終了しておく
		clearTimer();

		// 背景の画像を変更するタイマーの設定
		final ImageView imageView = (ImageView)findViewById(R.id.imageView1);
		final int[] image_ids = { R.raw.loading00,
				R.raw.loading01, R.raw.loading02, R.raw.loading03,
				R.raw.loading04, R.raw.loading05, R.raw.loading06,
				R.raw.loading07, R.raw.loading08 };
		runnable = new Runnable(){
			@Override
			public void run() {
				imageView.post(new Runnable() {
					@Override
					public void run() {
						imageView.setImageResource(image_ids[current_index]);
						if(current_index < voiceMp3List.size())
							voice.start(voiceMp3List.get(current_index));
						current_index += diff;
						if (current_index == image_ids.length) {
							current_index = 0;
							return;
						}
					}
				});
				// Reposts the same runnable so the timer keeps going until clearTimer removes it.
				animationHandler.postDelayed(this, 30*1000);
			}
		};
		animationHandler.postDelayed(runnable, 1000);

		if (indicatorView == null) {
			indicatorView = new ActivityIndicatorView(getApplicationContext());
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(75, 75, Gravity.CENTER);
			ViewGroup layout = (ViewGroup)findViewById(R.id.waitLayout1);
			layout.addView(indicatorView, params);
		}
	}

	private void clearDisp()
	{
		ImageView image = (ImageView)findViewById(R.id.imageView1);
		image.setImageResource(R.drawable.black);

		TextView textView = (TextView)findViewById(R.id.TextViewFileCount);
		textView.setVisibility(View.INVISIBLE);

		ProgressBar progressBar = (ProgressBar)findViewById(R.id.progressBar1);
		progressBar.setVisibility(View.INVISIBLE);
	}

	/**
	 * Opens the retry dialog. With no listener given, the positive button moves on and the
	 * negative button restarts the animation and the whole download from the info request; both
	 * clear m_is_popup. The count title is used only when both counts are non-zero.
	 */
	public void showPopup(int nFailedCount, int nMax, DialogInterface.OnClickListener listener)
	{
		// タイマーを終了しておく
		clearTimer();

		// 音声を終了しておく
		voice.stop(false);

		if (listener == null) {
			listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_POSITIVE) {
						moveNext();
					} else if (which == DialogInterface.BUTTON_NEGATIVE) {
						setAnimation();
						downloadImages();
					} else {
						moveNext();
					}
					dialog.dismiss();
					m_is_popup = false;
				}
			};
		}
		String title = 
			"";
			if( nFailedCount != 0 && nMax != 0 )
			{
				title = String.format("\u901a\u4fe1\u306b\u5931\u6557\u3057\u307e\u3057\u305f\n(\u6210\u529f %d\u30d5\u30a1\u30a4\u30eb \u7dcf\u6570%d\u30d5\u30a1\u30a4\u30eb)", 
						Integer.valueOf(nFailedCount), Integer.valueOf(nMax));
			}
			else
			{
				title = String.format("\u901a\u4fe1\u306b\u5931\u6557\u3057\u307e\u3057\u305f");
			}
		String message =
					"\u901a\u4fe1\u74b0\u5883\u306e\u826f\u3044\u3068\u3053\u308d\u3067\u30c0\u30a6\u30f3\u30ed\u30fc\u30c9\u3092\u884c\u3063\u3066\u4e0b\u3055\u3044\u3002\n" +
					"\u30dc\u30a4\u30b9\u304c\u9cf4\u3089\u306a\u3044\u3053\u3068\u304c\u3042\u308a\u307e\u3059\u304c\u3001\u3053\u306e\u307e\u307e\u30b2\u30fc\u30e0\u3092\u958b\u59cb\u3059\u308b\u3053\u3068\u3082\u3067\u304d\u307e\u3059\u3002";

		List<Pair<String, DialogInterface.OnClickListener>> buttons = new LinkedList<Pair<String, DialogInterface.OnClickListener>>();
		buttons.add(new Pair<String, DialogInterface.OnClickListener>("\u30b2\u30fc\u30e0\u3092\u958b\u59cb", listener));
		buttons.add(new Pair<String, DialogInterface.OnClickListener>("\u518d\u30c0\u30a6\u30f3\u30ed\u30fc\u30c9", listener));
		// Index 0 becomes the positive button. With -1 as the negative index, index 1 falls
		// through to the negative slot.
		showPopup(title, message, buttons, 0, -1);
	}

	/**
	 * Builds a non-cancelable dialog, so only a button can close it. Buttons that match neither
	 * index go to the negative slot, where a later button replaces an earlier one in
	 * AlertDialog.Builder. The dialog is marked as showing so that onResume does not restart the
	 * animation.
	 */
	public void showPopup(String title, String message,
			List<Pair<String, DialogInterface.OnClickListener>> buttons,
			int indexOfPositiveButton, int indexOfNegativeButton) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setCancelable(false);

		int buttonIndex = 0;
		for (Pair<String, DialogInterface.OnClickListener> button : buttons) {
			if (buttonIndex == indexOfPositiveButton) {
				builder.setPositiveButton(button.first,
						new OnClickListenerWrapper(button.second));
			} else if (buttonIndex == indexOfNegativeButton) {
				builder.setNegativeButton(button.first,
						new OnClickListenerWrapper(button.second));
			} else {
				builder.setNegativeButton(button.first,
						new OnClickListenerWrapper(button.second));
			}
			buttonIndex++;
		}

		builder.create();
		builder.show();

		// ダイアログ表示中を記憶
		m_is_popup = true;
	}

	/**
	 * Passes each click straight to the wrapped listener.
	 */
	private class OnClickListenerWrapper implements
			DialogInterface.OnClickListener {
		private final DialogInterface.OnClickListener listener;

		public OnClickListenerWrapper(DialogInterface.OnClickListener listener) {
			this.listener = listener;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			this.listener.onClick(dialog, which);
		}
	}
}
