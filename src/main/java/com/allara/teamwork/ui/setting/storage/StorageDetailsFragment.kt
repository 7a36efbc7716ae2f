/*
 * Shows how much disk space the signed-in account uses and lets the user clear it or back it up.
 * onCreate reads the session and user and builds the adapter and its click handling. onStart
 * builds the row list on an IO thread, and then loadStorage fills in each row's folder size in a
 * second pass. Row clicks open a conversation's own storage screen, or ask for confirmation and
 * then empty folders. The backup menu item writes the account folder into a zip, decrypting each
 * file, while a progress dialog shows. The row list, the Rx disposables, the handler and the
 * backup byte counters are shared by these paths.
 */
package com.allara.teamwork.ui.setting.storage

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.SimpleItemAnimator
import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.schedulers.Schedulers
import unnamed.AllConversationStorageItem
import unnamed.ClearStorageItem
import unnamed.Conversation
import unnamed.FileEncryptor
import unnamed.FilePaths
import unnamed.IntentHelper
import unnamed.FileUtil
import unnamed.OtherItem
import unnamed.ProgressDialogFragment
import unnamed.R
import unnamed.RecentItem
import unnamed.ConnectionProfile
import unnamed.SessionStore
import unnamed.StorageHeaderItem
import unnamed.StorageItem
import unnamed.StorageUtils
import unnamed.Entity
import unnamed.EntityEventDispatcher
import unnamed.User
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import com.allara.teamwork.ui.BaseFragment
import com.allara.teamwork.ui.BaseActivity

/**
 * If onCreate returns early because there is no session or no user, the adapter is never built,
 * and onViewCreated skips setting up the list.
 */
class StorageDetailsFragment: BaseFragment() {

    /**
     * Set in onCreate. Every folder lookup below takes its tbId from this.
     */
    private lateinit var sessionInfo: ConnectionProfile
    private lateinit var user: User
    /**
     * Id handed back by the conversation storage screen. loadList leaves this conversation out. It
     * stays 0 until a result arrives, and becomes -1 if the result carries no such extra.
     */
    private var deletedConversationId: Int = 0

    /**
     * Registered with the user store only between onStart and onStop. It refreshes the one
     * RecentItem row whose entity was resolved.
     */
    private val tbEntitiesLoaderListener: EntityEventDispatcher.EntityListener
    private val handler: Handler

    private lateinit var linearLayoutManager: LinearLayoutManager
    private lateinit var storageRecyclerAdapter: StorageRecyclerAdapter

    private var listItems: ArrayList<StorageItem> = ArrayList()
    private var rxDisposables: CompositeDisposable = CompositeDisposable()
    private var isFirstLoad: Boolean = true
    private val recyclerView get() = requireView().findViewById<RecyclerView>(R.id.recyclerView)!!
    private val loadingView get() = requireView().findViewById<View>(R.id.loadingView)!!

    init {
        // The listener reads handler only when it is called, which is after the constructor has
        // assigned it, so declaring it first is fine.
        tbEntitiesLoaderListener = object : EntityEventDispatcher.EntityListener {
            override fun onEntityResolved(requester: Any, entity: Entity) {
                handler.post {
                    if (requester is RecentItem) {
                        // Looks the requester up in the current list. A row no longer shown gives
                        // -1 and is ignored.
                        val index: Int = listItems.indexOf(requester)
                        if (index >= 0) {
                            storageRecyclerAdapter.notifyItemChanged(index)
                        }
                    }
                }
            }
        }
        // A Handler built with no argument posts to the Looper of the thread that constructs the
        // fragment.
        handler = Handler()
    }

    /**
     * Only records the deleted id. The list is rebuilt in onStart when this screen becomes visible
     * again, so the removal shows then.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == REQUEST_VIEW_CONVERSATION) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    deletedConversationId = data.getIntExtra(ChatStorageDetailsFragment.EXTRA_RESULT_DELETED_CONVERSATION, -1)
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_setting_storage, menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)

        // The backup entry is made visible every time the menu is prepared.
        val menuBackup = menu?.findItem(R.id.menuBackup)
        menuBackup?.setVisible(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // The backup starts from the confirmation dialog, and the call still falls through to the
        // default handling.
        val id = item?.getItemId()
        if (id != null && id == R.id.menuBackup) {
            backup()
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(true)

        // Both the session and the user are required; without either, setup stops here.
        val sessionInfo = SessionStore.getCurrentSessionInfo(this.teamworkApplication)
        if (sessionInfo != null) {
            this.sessionInfo = sessionInfo;
        }
        else {
            return;
        }

        val user = SessionStore.getCurrentUser(this.activity)
        if (user != null) {
            this.user = user;
        }
        else {
            return;
        }

        // The adapter starts out with the same list object as listItems. loadList later replaces
        // both with each new result.
        storageRecyclerAdapter = StorageRecyclerAdapter(this.requireActivity(), this.sessionInfo, this.teamworkApplication.fileStore, this.teamworkApplication.messageStore, this.teamworkApplication.groupStore, this.teamworkApplication.conversationDb, this.teamworkApplication.userStore, tbEntitiesLoaderListener, listItems)
        storageRecyclerAdapter.setOnItemClickListener(object : StorageRecyclerAdapter.OnItemClickListener {
            override fun onItemClick(view: View, position: Int) {

                // Rows are told apart by type. StorageHeaderItem and AllConversationStorageItem
                // rows do nothing when clicked.
                val item = storageRecyclerAdapter.getItem(position)
                if (item is RecentItem) {

                    val conversation: Conversation = item.getConversation()

                    // The target screen gets the conversation id and whether it is a group. Its
                    // result comes back with REQUEST_VIEW_CONVERSATION to onActivityResult.
                    val intent = Intent(activity, ChatStorageDetailsActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    intent.putExtra(ChatStorageDetailsActivity.EXTRA_CONVERSATION_TYPE, conversation.isGroup())
                    intent.putExtra(ChatStorageDetailsActivity.EXTRA_CONVERSATION_ID, conversation.getConversationId())
                    startActivityForResult(intent, REQUEST_VIEW_CONVERSATION)

                } else if (item is ClearStorageItem) {

                    clearStorage()

                } else if (item is OtherItem) {

                    clearOtherStorage()
                }
            }
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_storage_details, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The adapter exists only if onCreate got both a session and a user.
        if (::storageRecyclerAdapter.isInitialized) {
            setupRecyclerView()
        }
    }

    override fun onStart() {
        super.onStart()

        // The list is rebuilt on every start, so sizes and deletions made in other screens appear
        // when the user returns.
        loadList()

        try {
            this.teamworkApplication.userStore.addListener(tbEntitiesLoaderListener)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    override fun onStop() {
        super.onStop()

        try {
            this.teamworkApplication.userStore.removeListener(tbEntitiesLoaderListener)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    override fun onDestroyView() {
        // clear() cancels loads still running so their callbacks do not touch the removed view,
        // and it leaves the composite usable for the next view.
        rxDisposables.clear()
        super.onDestroyView()
    }

    private fun setupRecyclerView() {
        linearLayoutManager = LinearLayoutManager(this.activity)
        this.recyclerView.layoutManager = linearLayoutManager
        this.recyclerView.adapter = storageRecyclerAdapter

        val animator = this.recyclerView.itemAnimator
        if (animator is SimpleItemAnimator) {
            // Turning off change animations stops rows from flashing when notifyItemChanged is
            // called for size updates and resolved entities.
            animator.setSupportsChangeAnimations(false)
        }

        this.recyclerView.itemAnimator = animator
    }

    private fun showLoadingView() {
        this.loadingView.visibility = View.VISIBLE
    }

    private fun hideLoadingView() {
        this.loadingView.visibility = View.GONE
    }

    /**
     * Builds the rows in this order: header, clear-all, an all-conversations row plus one
     * RecentItem per conversation (only if any conversations exist), then others. For example, 3
     * conversations with one of them deleted give header, clear, all, 2 recents and other, 6 rows.
     */
    private fun loadList() {
        val observable = Observable.create(ObservableOnSubscribe<ArrayList<StorageItem>> { subscriber ->
            val result: ArrayList<StorageItem> = ArrayList()

            try {
                // add user storage item
                result.add(StorageHeaderItem(user))

                // add clear all item
                result.add(ClearStorageItem())

                // add conversation storages

                val conversations: ArrayList<Conversation>? = this.teamworkApplication.conversationDb.getAllConversations()
                if (conversations != null && conversations.size > 0) {

                    result.add(AllConversationStorageItem())

                    val length = conversations.size
                    for (index in 0..length-1) {

                        val conversation = conversations.get(index)

                        // A conversation just deleted on the detail screen may still be returned
                        // by the database, so it is filtered out here.
                        if (conversation.getConversationId() == deletedConversationId) {
                            continue
                        }

                        val storageItem = RecentItem(conversation)
                        result.add(storageItem)

                        // The index is taken from the database list, not the result. With 3
                        // conversations, index 2 is marked last; if that one is skipped, no row is
                        // marked.
                        if (index == conversations.size-1) {
                            storageItem.setLast(true)
                        }
                    }
                }

                // add other storage item
                val otherStorage = OtherItem(getString(R.string.Storage_Type_Others))
                otherStorage.setDescription(getString(R.string.app_clear))
                result.add(otherStorage)

                subscriber.onNext(result)
                subscriber.onComplete()

            } catch (ex: Exception) {
                ex.printStackTrace()
                subscriber.onError(ex)
            }
        })

        // Run the task
        val disposable = observable.subscribeOn(Schedulers.io())
                .doOnSubscribe { if (isFirstLoad) {
                        // The loading view appears only on the first load. Later reloads keep the
                        // old rows visible until they are swapped.
                        showLoadingView()
                        isFirstLoad = false
                      }
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ result ->

                    hideLoadingView()

                    // The result always holds at least the header, clear-all and other rows, so
                    // this is true whenever the build succeeds.
                    if (result.size > 0) {

                        listItems = result

                        storageRecyclerAdapter.data = listItems
                        storageRecyclerAdapter.notifyDataSetChanged()

                        // Must come after listItems is replaced, because loadStorage reads
                        // listItems.
                        loadStorage()
                    }

                }) { error ->

                    hideLoadingView()
                }

        disposable.addTo(rxDisposables);
    }

    /**
     * A second pass on the IO thread. It sets sizes on the existing row objects: the header gets
     * the account folder, each RecentItem gets its chat folder, and OtherItem gets the cache
     * folder. Clear-all and all-conversations rows get no size.
     */
    private fun loadStorage() {
        val observable = Observable.create ( ObservableOnSubscribe<Boolean> { subscriber ->
            try {

                for (item: StorageItem in listItems) {

                    if (item is StorageHeaderItem) {
                        val storagePath = FilePaths.getAccountDir(this.requireActivity().applicationContext, this.sessionInfo.getTbId());
                        val storageSize = FileUtil.getFolderSize(File(storagePath))
                        item.setSize(storageSize)

                    } else if (item is RecentItem) {
                        val conversation = item.getConversation()

                        val storagePath = FilePaths.getChatDir(this.requireActivity().applicationContext, this.sessionInfo.getTbId(), conversation.getConversationId(), conversation.isGroup());
                        val storageSize = FileUtil.getFolderSize(File(storagePath))
                        item.setSize(storageSize)

                    } else if(item is OtherItem) {
                        val otherStoragePath = StorageUtils.getCacheDir(this.requireActivity().applicationContext, this.sessionInfo.getTbId());
                        val otherStorageSize = FileUtil.getFolderSize(File(otherStoragePath))
                        item.setSize(otherStorageSize)
                    }
                }

                subscriber.onNext(true)
                subscriber.onComplete()

            } catch (ex: Exception) {
                ex.printStackTrace()
                subscriber.onError(ex)
            }
        })

        val disposable = observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe({ isSuccess ->

                    if (isSuccess) {
                        // All rows are redrawn because any of them may have a new size.
                        storageRecyclerAdapter.notifyItemRangeChanged(0, listItems.size)
                    }
                }, {

                })

        disposable.addTo(rxDisposables)
    }

    private fun clearStorage() {

        // After confirmation, only the account folder is passed on for emptying.
        AlertDialog.Builder(this.requireActivity())
            .setTitle(R.string.clear_storage_titile)
            .setMessage(R.string.clear_storage_message)
            .setPositiveButton(R.string.app_ok, { di: DialogInterface?, i: Int ->

                val storageList: ArrayList<String> = ArrayList()

                // add user storage path
                storageList.add(FilePaths.getAccountDir(this.requireActivity().applicationContext, this.sessionInfo.getTbId()))

                clearStorage(storageList)
            })
            .setNegativeButton(R.string.app_cancel, { _, _ -> }).show()
    }

    private fun clearOtherStorage() {

        // After confirmation, the temp folder and the account's cache folder are both emptied.
        AlertDialog.Builder(this.requireActivity())
            .setTitle(R.string.remove_cache_titile)
            .setMessage(R.string.remove_cache_message)
            .setPositiveButton(R.string.app_ok, { di: DialogInterface?, i: Int ->

                val storageList: ArrayList<String> = ArrayList()

                // add cache path
                storageList.add(FilePaths.getTempDir(this.requireActivity().applicationContext))

                // add other storage path
                storageList.add(StorageUtils.getCacheDir(this.requireActivity().applicationContext, this.sessionInfo.getTbId()))

                clearStorage(storageList)
            })
            .setNegativeButton(R.string.app_cancel, { _, _ -> }).show()
    }

    /**
     * Deletes the contents of each folder but keeps the folder itself. A failure on one path is
     * logged and the next path is still handled. It always emits true, and then only the sizes are
     * recomputed; the row list is not rebuilt.
     */
    private fun clearStorage(filePaths: ArrayList<String>) {
        val observable = Observable.create ( ObservableOnSubscribe<Boolean> { subscriber ->

            for (path: String in filePaths) {

                try {
                    val workingDir = File(path!!)
                    // Paths that are missing or are not folders are skipped.
                    if (workingDir.exists() && workingDir.isDirectory()) {
                        val files = workingDir.listFiles()

                        for (index in files!!.indices) {
                            FileUtil.deleteRecursively(files[index].absoluteFile!!)
                        }
                    }
                }
                catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }

            subscriber!!.onNext(true)
            subscriber.onComplete()
        })

        val disposable2 = observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({ isSuccess ->
            if (isSuccess) {
                loadStorage()

            } else {
                (this.activity as BaseActivity).showSnackbar(getString(R.string.clear_storage_failed), android.widget.Toast.LENGTH_SHORT)
            }
        })

        disposable2.addTo(rxDisposables)
    }

    /**
     * Request code that links the conversation screen's result back to onActivityResult.
     */
    private val REQUEST_VIEW_CONVERSATION = 1


    /*
    ------------------------------------------------------------------------------    BACK UP IMPLEMENTATION - BEGIN   --------------------------------------------------------------------------------------------------
     */

    private fun backup() {

        // The backup runs only after the user confirms.
        AlertDialog.Builder(this.requireActivity())
                .setMessage(R.string.menu_backup_title)
                .setPositiveButton(R.string.app_ok, { di: DialogInterface?, i: Int ->
                    backupInternal()
                })
                .setNegativeButton(R.string.app_cancel, { _, _ -> }).show()
    }

    /**
     * Resets the byte counters and then runs doInBackground on an IO thread. onPreExecute runs in
     * doOnSubscribe on the subscribing thread before the work starts, and onPostExecute runs on
     * the main thread.
     */
    private fun backupInternal() {

        totalSize = 0
        progress = 0

        val observable = Observable.just(1)
                .map { doInBackground() }

        val disposable = observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { onPreExecute() }
                .subscribe({ result -> onPostExecute(result)
                })

        disposable.addTo(rxDisposables)
    }

    /**
     * One dialog instance is reused for every backup.
     */
    private val mProgressDialog: ProgressDialogFragment = ProgressDialogFragment()

    private fun onPreExecute() {

        mProgressDialog.setTitle(getString(R.string.backup_wait_title))
        mProgressDialog!!.setMessage(getString(R.string.backup_wait_message, 0))
        mProgressDialog!!.setCancelable(false)
        mProgressDialog!!.setIndeterminate(false)
        mProgressDialog!!.show(this.requireActivity().supportFragmentManager, "ProgressDialogFragment")
    }

    /**
     * totalSize is the sum of all conversation chat folder sizes and is the denominator for the
     * percentage. progress counts the decrypted bytes written across all files.
     */
    private var totalSize : Long = 0
    private var progress : Long = 0
    /**
     * Number of bytes read per chunk when copying into the zip.
     */
    private val BUFFER = 2048

    private fun doInBackground(): Boolean {
        try {
            // 1. Backup archive path
            val storageDirPath = StorageUtils.getBackupZipPath(this.requireActivity().applicationContext)
            val storageDir = File(storageDirPath)
            // The archive goes to this absolute path. Opening a FileOutputStream on it replaces
            // any earlier file.
            val outZipPath = storageDir.absolutePath

            // 2. Directory to backup
            val sourcePath = FilePaths.getAccountDir(this.requireActivity().applicationContext, this.sessionInfo.getTbId())

            // 2.2 compute total size of backup
            val conversations: ArrayList<Conversation>? = this.teamworkApplication.conversationDb.getAllConversations()
            if (conversations != null && conversations.size > 0) {

                val length = conversations.size
                for (index in 0..length-1) {

                    val conversation = conversations.get(index)

                    val conversationStoragePath = FilePaths.getChatDir(this.requireActivity().applicationContext, this.sessionInfo.getTbId(), conversation.getConversationId(), conversation.isGroup())
                    val storageSize = FileUtil.getFolderSize(File(conversationStoragePath))
                    // For example, chat folders of 1,000,000 and 1,048,000 bytes give a totalSize
                    // of 2,048,000.
                    totalSize += storageSize
                }
            }

            // 3. zip
            // zip logs and returns false instead of throwing, so its result is the outcome.
            return zip(sourcePath, outZipPath)

        } catch (ex: Exception) {
            ex.printStackTrace()
            return false
        }
    }

    private fun onPostExecute(isSuccess: Boolean) {
        // On success, 100% is shown, and the dialog and snackbar follow after a delay of 1000 ms.
        if (isSuccess) {

            mProgressDialog.updateMessage(getString(R.string.backup_wait_message, 100))

            handler.postDelayed( ({
                // The fragment may have been detached during the delay, so it must be added before
                // the view and activity are used.
                if (!isAdded) return@postDelayed

                // dismiss progress
                mProgressDialog.dismiss()

                // show snackbar
                val message = getString(R.string.backup_success) + StorageUtils.getBackupDir(this.requireActivity().applicationContext)
                (this.activity as BaseActivity).showSnackbarWithAction(message, Toast.LENGTH_SHORT, getString(R.string.app_view), object : BaseActivity.ActionCallback {
                    override fun onActionClicked() {
                        // Opens the backup folder named in the message.
                        IntentHelper.openFolder(this@StorageDetailsFragment.activity, StorageUtils.getBackupDir(this@StorageDetailsFragment.requireActivity().applicationContext))
                    }
                })

            }), 1000)


        } else {
            // dismiss progress
            mProgressDialog.dismiss()
        }
    }

    /**
     * Called from the IO thread during zipping, so the dialog update is posted to the UI thread.
     */
    private fun onProgressUpdate(progress: Int) {
        this.requireActivity().runOnUiThread(Runnable {
            mProgressDialog.updateMessage(getString(R.string.backup_wait_message, progress))
        })
    }

    /**
     * A folder source is added with entry names relative to its parent, so every entry starts with
     * the folder's own name. For example, parent /data/x has length 7, so /data/x/acct/a/b.jpg
     * becomes the entry /acct/a/b.jpg.
     */
    private fun zip(sourcePath: String, toLocation: String): Boolean {

        try {
            val sourcesFile: File = File(sourcePath)

            val dest = FileOutputStream(toLocation)
            val out = ZipOutputStream(BufferedOutputStream(dest))
            if (sourcesFile.isDirectory) {

                zipSubFolder(out, sourcesFile, sourcesFile.parent.length)

            } else {
                // A single-file source takes its extension from the last dot. A name with no dot
                // makes substring throw, which the catch turns into false.
                val ext = sourcePath.substring(sourcePath.lastIndexOf('.'))
                if (ext.equals(".nomedia") == false) {
                    zipFile(out, sourcePath, getLastPathComponent(sourcePath))
                }
            }

            // Closing writes the zip's central directory. Without it, the archive cannot be read.
            out.close()

            return true

        } catch (ex: Exception) {
            ex.printStackTrace()
            return false
        }
    }

    /**
     * Walks the folder recursively, passing the same basePathLength down so every entry is
     * relative to one root. .nomedia files are skipped, and a file that fails is logged and left
     * out without stopping the backup.
     */
    private fun zipSubFolder(out: ZipOutputStream, folder: File, basePathLength: Int) {

        val fileList = folder!!.listFiles()
        var filePath: String? = null
        for (currentFile in fileList!!) {

            filePath = currentFile!!.path!!
            val relativePath = filePath.substring(basePathLength)
            if (currentFile.isDirectory) {

                zipSubFolder(out, currentFile, basePathLength)

            } else {

                val ext = filePath.substring(filePath.lastIndexOf('.'))
                if (ext.equals(".nomedia") == true) {
                    continue
                }

                try {
                    zipFile(out, filePath, relativePath)

                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
        }
    }

    /**
     * Reads the stored file through an AES decrypting stream, so the zip holds the plain bytes. It
     * copies up to BUFFER bytes at a time until read returns -1, then reports progress once per
     * file.
     */
    @Throws(IOException::class)
    private fun zipFile(out: ZipOutputStream, filePath: String, relativePath: String) {

        // Decrypt the stored file while reading it
        val input = FileInputStream(filePath)
        val cipher = FileEncryptor.createCipher(FileEncryptor.getAesKey(), Cipher.DECRYPT_MODE)
        val cipherInput = CipherInputStream(input, cipher)
        val origin: BufferedInputStream = BufferedInputStream(cipherInput)

        val data: ByteArray = ByteArray(BUFFER)

        // Create zip entry
        out.putNextEntry(ZipEntry(relativePath))

        // Store
        var count: Int
        while (true) {
            count = origin.read(data, 0, BUFFER)
            if (count == -1) {
                break
            }

            out.write(data, 0, count)

            // progress keeps growing across files because backupInternal resets it only once per
            // backup.
            progress += count;
        }

        origin.close()

        // The percentage uses float division and is then truncated. For example, 512,000 of
        // 2,048,000 bytes gives 25.
        onProgressUpdate((progress.toFloat()/totalSize.toFloat() * 100).toInt())
    }

    /**
     * Splits on '/' and drops trailing empty parts. "a/b/c.txt" gives "c.txt", "a/b/" gives "b",
     * and an empty string gives "".
     */
    private fun getLastPathComponent(filePath: String): String {

        val segments = filePath.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray();
        if (segments.size == 0) {

            return "";
        }

        val lastPathComponent = segments.get(segments.size - 1);
        return lastPathComponent;
    }

    /*
    ------------------------------------------------------------------------------    BACK UP IMPLEMENTATION - END   --------------------------------------------------------------------------------------------------
     */


    companion object {
        /**
         * The arguments bundle stays empty; the title goes to setActionBarTitle on the new
         * instance.
         */
        fun newInstance(mActionBarTitle: String): StorageDetailsFragment {

            val fragment: StorageDetailsFragment = StorageDetailsFragment()

            val args = Bundle()

            fragment.setActionBarTitle(mActionBarTitle)
            fragment.setArguments(args)

            return fragment
        }
    }
}
