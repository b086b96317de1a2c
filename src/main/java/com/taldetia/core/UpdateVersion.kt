/*
 * Checks for a newer build and, if the user agrees, installs it. checkVersion sends the installed
 * versionName with a version-check request. If the first entry of the reply has updateflag above
 * zero, doNewVersionUpdate builds a prompt whose download button sets up the shared progress
 * dialog and calls downFile. downFile streams the file on a worker thread into external storage,
 * then returns to the main thread through the handler, either to downloadFailed or to update.
 * update opens the installer only when hasSameSignature accepts the archive, and otherwise deletes
 * the file.
 */
package com.taldetia.core

import android.app.Activity
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.support.v7.app.AlertDialog
import android.widget.Toast
import com.taldetia.shishunlogistic.R
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Checks the server for a newer build, asks the user, downloads the APK to external storage and
 * opens the installer. The confirm dialog is built anew for each prompt.
 */
class UpdateVersion(activity: Activity, serverIp: String, versionFile: String, apkFile: String) {
    private var mServerIp = ""
    private var mVersionFile = ""
    internal var mApkFile = ""
    private var mActivity: Activity? = null
    /**
     * Created in init with Handler(), so it posts to the looper of the thread that constructed
     * this object; downloadFailed and update use it to leave the worker thread.
     */
    private var mMainHandler: Handler
    internal var mProgressDlg: ProgressDialog
    /**
     * Set to true when downFile starts and cleared in the worker thread's finally block, so it
     * marks a download in progress.
     */
    internal var newVersion = false
    private var dialog: AlertDialog? = null

    fun checkVersion() {
        if (mActivity == null) {
            return
        }
        // Returns early while a prompt is still showing or a download is running; before the first
        // prompt, dialog is null and the check always proceeds.
        if (dialog != null) {
            if (dialog!!.isShowing || newVersion) {
                //更新进度中...
                return
            }
        }
        val packageManager = mActivity!!.packageManager
        var packageInfo: PackageInfo? = null
        try {
            packageInfo = packageManager.getPackageInfo(mActivity!!.packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        RemoteHelper.httpInvoke(RemoteHelper.checkVersionUrl(packageInfo!!.versionName, "android"), null, HttpTaskService.PostExecuteListener { tag, result ->
            if (result.isOk) {
                try {
                    val resData = AppHelper.parseJson(result.responseMessage)
                    // A resStatus of 1 marks success; any other value shows the server's msg as a
                    // toast instead.
                    if (resData!!.getInt("resStatus") == 1) {
                        val jsonArray = resData.getJSONArray("resData")
                        // Only the first entry of resData is read, and an empty array means no
                        // prompt is shown.
                        if (jsonArray.length() > 0) {
                            val updateInfo = jsonArray.getJSONObject(0)
                            //updateflag=0,不需要更新，1需要更新，2强制更新
                            val updateflag = updateInfo.optInt("updateflag")
                            if (updateflag > 0) {
                                val latestVersion = updateInfo.getString("version")
                                val url = updateInfo.getString("url")
                                val msg = String.format("%s V %s", mActivity!!.getString(R.string.msg_new_version), latestVersion)
                                // A flag of 2 becomes a forced update, which leaves the prompt
                                // without a cancel button.
                                doNewVersionUpdate(updateflag == 2, msg, url)
                            }
                        }
                    } else {
                        val errorMsg = resData.getString("msg")
                        Toast.makeText(mActivity, errorMsg, Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Exception) {
                    Toast.makeText(mActivity, e.message, Toast.LENGTH_SHORT).show()
                }
            } else {
                Toast.makeText(mActivity, result.responseMessage, Toast.LENGTH_SHORT).show()
            }
        })
    }


    private fun doNewVersionUpdate(isForceUpdate: Boolean, msg: String?, fileUrl: String) {
        // A new dialog each time, so no button of an earlier prompt is kept.
        dialog = AlertDialog.Builder(mActivity!!).setTitle(mActivity!!.getString(R.string.title_dialog_version_update)).create()
        dialog!!.setMessage(msg)
        // The positive button only prepares the shared progress dialog and starts the download;
        // closing the prompt is left to the alert dialog's own button handling.
        dialog!!.setButton(DialogInterface.BUTTON_POSITIVE, mActivity!!.getString(R.string.msg_download)) { dialog, which ->
            mProgressDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
            mProgressDlg.setCanceledOnTouchOutside(false)
            mProgressDlg.setTitle(mActivity!!.getString(R.string.title_downloading))
            mProgressDlg.setMessage(mActivity!!.getString(R.string.action_wait))
            downFile(fileUrl)
        }
        // A forced update offers only the download button.
        if (!isForceUpdate) {
            dialog!!.setButton(DialogInterface.BUTTON_NEGATIVE, mActivity!!.getString(R.string.cancel)) { dialog, which ->
                dialog.cancel()
                App.setCancelUpdateVersionTag()
            }
        }
        dialog!!.show()
    }

    private fun downFile(url: String) {
        // Set before the thread starts, so a checkVersion call during the download returns early.
        newVersion = true
        mProgressDlg.show()
        object : Thread() {
            override fun run() {
                var conn: HttpURLConnection? = null
                var fos: FileOutputStream? = null
                try {
                    val urlObj = URL(url)
                    conn = urlObj.openConnection() as HttpURLConnection
                    conn.connect()
                    val length = conn.contentLength
                    val ins = conn.inputStream
                    // contentLength is -1 when the server sends no length, and progress is then
                    // never updated because of the length check in the loop.
                    mProgressDlg.max = length
                    val apkFile = File(Environment.getExternalStorageDirectory(), mApkFile)
                    // If the file cannot be opened, the failure is reported and fos stays null, so
                    // the copy loop and update are both skipped.
                    fos = try {
                        FileOutputStream(apkFile)
                    } catch (e: FileNotFoundException) {
                        e.printStackTrace()
                        downloadFailed(e.message)
                        null
                    }
                    if (fos != null) {
                        var count = 0
                        val buffer = ByteArray(1024)
                        var numread = ins.read(buffer)
                        // Copies in chunks of up to 1024 bytes; for example, a 2500-byte body
                        // could arrive as 1024, 1024 and 452, leaving count at 2500, equal to max.
                        while (numread != -1) {
                            fos!!.write(buffer, 0, numread)
                            count += numread
                            if (length > 0) {
                                mProgressDlg.progress = count
                            }
                            numread = ins.read(buffer)
                        }
                        // Reached only after read returns -1, that is, once the whole body has
                        // been written.
                        update()
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                    downloadFailed(e.message)
                } finally {
                    fos?.close()
                    conn?.disconnect()
                    newVersion = false
                }
            }
        }.start()
    }

    /**
     * Called from the worker thread; posting moves the dialog and toast work onto the handler's
     * thread.
     */
    private fun downloadFailed(message: String?) {
        mMainHandler.post {
            mProgressDlg.cancel()
            Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show()
        }
    }

    private fun update() {
        mMainHandler.post {
            mProgressDlg.cancel()
            val apkFile = File(Environment.getExternalStorageDirectory(), mApkFile)
            // An archive that fails the signature check is deleted and never passed to the
            // installer.
            if (!hasSameSignature(apkFile)) {
                apkFile.delete()
                return@post
            }
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setDataAndType(Uri.fromFile(apkFile),
                    "application/vnd.android.package-archive")
            mActivity!!.startActivity(intent)
        }
    }

    /**
     * Returns true only when the APK parses, declares this app's package name and has a set of
     * signatures equal to the installed app's. A null or empty archive list, or a null installed
     * list, gives false. Comparing sets ignores order and duplicates, so [A, B] matches [B, A].
     */
    private fun hasSameSignature(apk: File): Boolean {
        val pm = mActivity!!.packageManager
        val archive = pm.getPackageArchiveInfo(apk.absolutePath, PackageManager.GET_SIGNATURES) ?: return false
        if (archive.packageName != mActivity!!.packageName) {
            return false
        }
        val installed = try {
            pm.getPackageInfo(mActivity!!.packageName, PackageManager.GET_SIGNATURES)
        } catch (e: PackageManager.NameNotFoundException) {
            return false
        }
        val archiveSigs = archive.signatures
        val installedSigs = installed.signatures
        if (archiveSigs == null || installedSigs == null || archiveSigs.isEmpty()) {
            return false
        }
        return archiveSigs.toSet() == installedSigs.toSet()
    }

    /**
     * Runs after the property initialisers above, so the empty defaults are replaced by the
     * constructor arguments, and the handler is bound to the constructing thread.
     */
    init {
        mServerIp = serverIp
        mVersionFile = versionFile
        mApkFile = apkFile
        mActivity = activity
        mMainHandler = Handler()
        mProgressDlg = ProgressDialog(activity)
    }
}
