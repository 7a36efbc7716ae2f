/*
 * Shows how much storage one conversation uses, split by message type, and lets the user clear
 * that storage, delete the conversation, or back it up to a zip archive. `loadList` builds the
 * rows on an io thread and replaces `listItems`. Then `loadStorage` and `loadMessageCount` fill in
 * sizes and counts on the same objects in later io passes, and each notifies the adapter on the
 * main thread. The backup path runs `backupInternalAction` into `zip`, `zipSubFolder` and
 * `zipFile`. It shares `totalSize` and `bytesZipped` with `updateProgress` so the dialog can show
 * a percentage. `onCreate` must obtain a session, so that `initAdapter` runs before
 * `setupRecyclerView` reads the adapter. All Rx work goes into `rxDisposables`, which is cleared
 * in `onDestroy`.
 */
package com.allara.teamwork.ui.setting.storage

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.allara.teamwork.R
import com.allara.teamwork.ui.BaseActivity
import com.allara.teamwork.ui.BaseFragment
import unnamed.ChatMessage
import unnamed.ChatKey
import unnamed.ChatStoragePaths
import unnamed.ClearStorageItem
import unnamed.Contact
import unnamed.Conversation
import unnamed.Entity
import unnamed.EntityEventDispatcher
import unnamed.FileEncryptor
import unnamed.FileUtil
import unnamed.Group
import unnamed.IntentHelper
import unnamed.MessageTypeItem
import unnamed.PushFileMetaData
import unnamed.RecentItem
import unnamed.ProgressDialogFragment
import unnamed.ConnectionProfile
import unnamed.SessionStore
import unnamed.StorageItem
import unnamed.StorageUtils
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.ArrayList
import java.util.HashMap
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

/**
 * Screen for one conversation's storage. The conversation is named by `tbId` plus `isGroup`, which
 * come from the arguments or from saved state. Rows are a `RecentItem`, then a `ClearStorageItem`,
 * then one `MessageTypeItem` per entry of `messageTypes`.
 */
class ChatStorageDetailsFragment : BaseFragment() {

    companion object {
        /**
         * These keys serve both as fragment argument keys and as saved-state keys, so `onCreate`
         * can read either bundle the same way.
         */
        val EXTRA_CONVERSATION_TBID = "EXTRA_CONVERSATION_TBID"
        val EXTRA_CONVERSATION_IS_GROUP = "EXTRA_CONVERSATION_IS_GROUP"
        /**
         * Extra placed on the activity result when the whole conversation is deleted; its value is
         * the conversation's `tbId`.
         */
        val EXTRA_RESULT_DELETED_CONVERSATION = "EXTRA_RESULT_DELETED_CONVERSATION"

        /**
         * Sets the action bar title on the new fragment and stores `tbId` and `isGroup` in its
         * arguments, which `onCreate` reads back.
         */
        fun newInstance(mActionBarTitle: String, isGroup: Boolean, tbId: Int): ChatStorageDetailsFragment {
            val fragment = ChatStorageDetailsFragment()
            val args = Bundle()

            fragment.setActionBarTitle(mActionBarTitle)
            fragment.arguments = args
            args.putInt(EXTRA_CONVERSATION_TBID, tbId)
            args.putBoolean(EXTRA_CONVERSATION_IS_GROUP, isGroup)

            return fragment
        }
    }

    private var linearLayoutManager: LinearLayoutManager? = null
    private lateinit var chatStorageRecyclerAdapter: ChatStorageRecyclerAdapter
    /**
     * Byte total of the conversation folder, measured before zipping; it is the denominator of the
     * backup progress percentage.
     */
    private var totalSize: Long = 0
    /**
     * Running count of bytes written into the archive across all files of one backup;
     * `backupAction` resets it.
     */
    private var bytesZipped: Long = 0
    /**
     * Cache of per-type counts for the file-based message types. It is built once, on first need,
     * by `getMessageCountByDataType`, and nothing here clears it, so later count refreshes reuse
     * the first result.
     */
    private var fileMap: HashMap<Int, Int>? = null
    private lateinit var sessionInfo: ConnectionProfile
    private lateinit var chatSession: ChatKey
    private var tbId: Int = 0
    private var isGroup: Boolean = false
    private lateinit var storageActionMode: StorageActionMode
    /**
     * Entity updates may arrive off the main thread, so the work is posted to `handler` first.
     * Only a `RecentItem` tag causes a redraw, and only if that exact row is still in `listItems`;
     * an index of -1 after the list was replaced is ignored.
     */
    private val tbEntitiesLoaderListener = object : EntityEventDispatcher.EntityListener {
        override fun onEntityResolved(tag: Any?, entity: Entity?) {
            handler.post {
                when (tag) {
                    is RecentItem -> {
                        listItems.indexOf(tag).takeIf { it >= 0 }?.let { chatStorageRecyclerAdapter.notifyItemChanged(it) }
                    }
                }
            }
        }

    }

    /**
     * `onStart` reloads the list every time, but the loading indicator should appear only for the
     * first load. This flag is cleared as soon as that first load subscribes.
     */
    private var isFirstLoad = true
    /**
     * Created without a looper argument, so it posts to the looper of the thread that constructs
     * the fragment.
     */
    private val handler = Handler()


    /**
     * The same list object is handed to the adapter. `loadList` replaces it, while `loadStorage`
     * and `loadMessageCount` mutate its items in place.
     */
    private var listItems = arrayListOf<StorageItem>()
    private var rxDisposables = CompositeDisposable()
    /**
     * Order of this array fixes the order of the type rows after the first two rows. Each entry is
     * mapped to a titled row in `loadList`.
     */
    private val messageTypes = intArrayOf(
            MessageTypeItem.Text,
            MessageTypeItem.Location,
            MessageTypeItem.Image,
            MessageTypeItem.Video,
            MessageTypeItem.OtherFiles,
            MessageTypeItem.Contact,
            MessageTypeItem.Sticker,
            MessageTypeItem.GoodArticle,
            MessageTypeItem.BadArticle,
            MessageTypeItem.Audio,
            MessageTypeItem.GIF
    )

    /**
     * Chunk size, in bytes, for each read from the decrypting stream in `zipFile`.
     */
    private val bufferSize = 2048
    /**
     * One dialog instance is reused by every backup; `showBackupProgressDialog` resets its title
     * and message each time.
     */
    private val progressDialog = ProgressDialogFragment()

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_chat_storage_details, menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        menu?.findItem(R.id.menu_storage_backup)?.isVisible = true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The super result is still returned after starting the backup confirmation, so other
        // handlers see the selection too.
        when (item?.itemId) {
            R.id.menu_storage_backup -> confirmBackup()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

        // Saved state wins over the arguments, so a recreated fragment keeps its conversation. If
        // neither bundle exists, `tbId` stays 0 and `isGroup` false.
        when {
            savedInstanceState != null -> {
                isGroup = savedInstanceState.getBoolean(EXTRA_CONVERSATION_IS_GROUP)
                tbId = savedInstanceState.getInt(EXTRA_CONVERSATION_TBID)
            }
            arguments != null -> {
                isGroup = arguments!!.getBoolean(EXTRA_CONVERSATION_IS_GROUP)
                tbId = arguments!!.getInt(EXTRA_CONVERSATION_TBID)
            }
        }

        // Only with a current session are `sessionInfo`, `chatSession` and the adapter
        // initialised. Later code reads all three as lateinit values, so it relies on this block
        // having run.
        SessionStore.getCurrentSessionInfo(teamworkApplication)?.let { sess ->
            sessionInfo = sess
            chatSession = ChatKey(tbId, isGroup)
            initAdapter()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(EXTRA_CONVERSATION_IS_GROUP, isGroup)
        outState.putInt(EXTRA_CONVERSATION_TBID, tbId)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_chat_storage_details, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupRecyclerView()
        setupStorageActionMode()
    }

    /**
     * Each start refreshes the title and rebuilds the list. The entity listener is registered here
     * and removed in `onStop`, so row updates arrive only while the fragment is started.
     */
    override fun onStart() {
        super.onStart()
        refreshParticipant()
        loadList()
        try {
            teamworkApplication.userStore.addListener(tbEntitiesLoaderListener)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    override fun onStop() {
        super.onStop()
        try {
            teamworkApplication.userStore.removeListener(tbEntitiesLoaderListener)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing the composite cancels any pending load, clear or backup work, so their
        // callbacks no longer touch the destroyed fragment.
        rxDisposables.dispose()
    }

    private fun setupStorageActionMode() {
        storageActionMode = StorageActionMode(this)
    }

    /**
     * Finds the row by `indexOf`, so the item must match one currently in `listItems`; an unknown
     * item does nothing.
     */
    fun refreshMessageTypeItem(item: MessageTypeItem) {
        val index = listItems.indexOf(item)
        if (index >= 0) {
            chatStorageRecyclerAdapter.notifyItemChanged(index)
        }
    }

    /**
     * The adapter starts with the still-empty `listItems`; `loadList` later swaps in real rows
     * through `setData`.
     */
    private fun initAdapter() {
        chatStorageRecyclerAdapter = ChatStorageRecyclerAdapter(
                requireActivity(),
                sessionInfo,
                teamworkApplication.fileStore,
                teamworkApplication.messageStore,
                teamworkApplication.groupStore,
                teamworkApplication.conversationDb,
                teamworkApplication.userStore,
                tbEntitiesLoaderListener,
                listItems
        )

        // A tap on the clear row opens the clear menu only outside selection mode. A tap on a type
        // row toggles it only inside selection mode. The item's own selected flag is kept in step
        // with the action mode's selection, and the mode closes once nothing is left selected.
        chatStorageRecyclerAdapter.setOnItemClickListener(object : ChatStorageRecyclerAdapter.OnItemClickListener {
            override fun onItemClick(view: View, position: Int) {
                val storageItem = chatStorageRecyclerAdapter.getItem(position)
                if (storageItem is ClearStorageItem) {
                    if (!storageActionMode.isActive) {
                        showClearOptionMenuDialog()
                    }
                } else if (storageItem is MessageTypeItem) {
                    if (storageActionMode.isActive) {
                        if (storageActionMode.isItemSelected(storageItem)) {
                            storageActionMode.deselectItem(storageItem)
                            storageItem.setSelected(false)
                        } else {
                            storageActionMode.selectItem(storageItem)
                            storageItem.setSelected(true)
                        }

                        storageActionMode.refresh()
                        chatStorageRecyclerAdapter.notifyItemChanged(position)

                        if (storageActionMode.selectedItemCount <= 0) {
                            storageActionMode.hide()
                        }
                    }
                }
            }

            // A long press on a type row switches selection mode off if it is on. Otherwise it
            // turns the mode on and selects the pressed row. Long presses on other rows are
            // ignored.
            override fun onItemLongClick(view: View, position: Int) {
                val storageItem = chatStorageRecyclerAdapter.getItem(position)
                if (storageItem is MessageTypeItem) {
                    if (storageActionMode.isActive) {
                        storageActionMode.hide()
                    } else {
                        storageActionMode.show()
                        if (!storageActionMode.isItemSelected(storageItem)) {
                            storageActionMode.selectItem(storageItem)
                            storageActionMode.refresh()
                            storageItem.setSelected(true)
                            chatStorageRecyclerAdapter.notifyItemChanged(position)
                        }
                    }
                }
            }
        })
    }

    /**
     * Change animations are switched off because the size and count passes call
     * `notifyItemChanged` and `notifyItemRangeChanged` repeatedly; with them on, every such update
     * would cross-fade the rows.
     */
    private fun setupRecyclerView() {
        linearLayoutManager = LinearLayoutManager(activity)
        requireView().findViewById<RecyclerView>(R.id.recyclerView)!!.layoutManager = linearLayoutManager
        requireView().findViewById<RecyclerView>(R.id.recyclerView)!!.adapter = chatStorageRecyclerAdapter

        val animator = requireView().findViewById<RecyclerView>(R.id.recyclerView)!!.itemAnimator
        if (animator is SimpleItemAnimator) {
            (animator as SimpleItemAnimator).supportsChangeAnimations = false
        }
        requireView().findViewById<RecyclerView>(R.id.recyclerView)!!.itemAnimator = animator
    }

    /**
     * Looks up the group or the contact on an io thread and sets the action bar title from it. A
     * missing entity becomes an error, which the empty error consumer swallows, so the title stays
     * as it was. Any entity that is not a `Contact` is cast to `Group`.
     */
    private fun refreshParticipant() {
        val disposable = Observable
                .create(ObservableOnSubscribe<Entity> { subscriber ->
                    try {
                        var participant: Entity? = if (isGroup) {
                            teamworkApplication.groupStore.findGroup(sessionInfo.tbId, tbId)
                        } else {
                            teamworkApplication.messageStore.getContactMap(sessionInfo.tbId)[tbId]
                        }

                        if (participant == null) throw Exception()

                        subscriber.onNext(participant)
                        subscriber.onComplete()
                    } catch (exception: Exception) {
                        exception.printStackTrace()
                        subscriber.onError(exception)
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<Entity> { result ->
                    val title = if (result is Contact) result.displayName else (result as Group).name
                    supportActionBar?.title = title
                }, Consumer<Throwable> { error -> })

        rxDisposables.add(disposable)
    }

    /**
     * Both options first confirm in an alert. "Clear storage" deletes the conversation folder.
     * "Clear all" does the same, then reports the deleted `tbId` as the activity result and
     * deletes the conversation record, which finishes the activity.
     */
    private fun showClearOptionMenuDialog() {
        val clearMenuDialog = StorageClearDialogFragment(requireActivity())
        clearMenuDialog.setListener(object : StorageClearDialogFragment.Listener {
            override fun onClearStorage() {
                AlertDialog.Builder(requireActivity())
                        .setTitle(R.string.deleting_all_media_only)
                        .setMessage(R.string.deleting_all_media_only_details_message)
                        .setPositiveButton(R.string.ok) { _, _ -> clearAllStorageAction() }
                        .setNegativeButton(R.string.cancel) { _, _ -> }
                        .show()
            }

            override fun onClearAll() {
                AlertDialog.Builder(requireActivity())
                        .setTitle(R.string.delete_conversation_and_media)
                        .setMessage(getString(R.string.delete_conversation_and_media_details_message))
                        .setPositiveButton(R.string.ok) { _, _ ->
                            clearAllStorageAction()

                            // The result is set before `deleteConversationAction` runs, because
                            // that action finishes the activity and the result must already be
                            // attached.
                            val intent = Intent().apply { putExtra(EXTRA_RESULT_DELETED_CONVERSATION, tbId) }
                            requireActivity().setResult(Activity.RESULT_OK, intent)
                            deleteConversationAction()
                        }
                        .setNegativeButton(R.string.cancel) { _, _ -> }
                        .show()
            }
        })

        clearMenuDialog.show(requireActivity().supportFragmentManager, "ClearMenu")
    }

    private fun showLoadingIndicator() {
        requireView().findViewById<LinearLayout>(R.id.loadingView)!!.visibility = View.VISIBLE
    }

    private fun hideLoadingIndicator() {
        requireView().findViewById<LinearLayout>(R.id.loadingView)!!.visibility = View.GONE
    }

    /**
     * Builds the rows on an io thread. If the conversation exists, the list is `RecentItem`,
     * `ClearStorageItem`, then one row per message type: with the eleven entries of `messageTypes`
     * that gives 13 rows. If the conversation is missing, an empty list is emitted and the current
     * rows are kept.
     */
    private fun loadList() {
        val disposable = Observable
                .create(ObservableOnSubscribe<ArrayList<StorageItem>> { subscriber ->
                    val items = arrayListOf<StorageItem>()

                    try {
                        teamworkApplication.conversationDb.getConversation(tbId, isGroup)?.let { conversation ->
                            items.add(RecentItem(conversation))
                            items.add(ClearStorageItem())

                            for (type in messageTypes) {
                                val item: MessageTypeItem? = when (type) {
                                    MessageTypeItem.Text -> MessageTypeItem(MessageTypeItem.Text, getString(R.string.chat_storage_title_messages))
                                    MessageTypeItem.Location -> MessageTypeItem(MessageTypeItem.Location, getString(R.string.chat_storage_title_locations))
                                    MessageTypeItem.Image -> MessageTypeItem(MessageTypeItem.Image, getString(R.string.chat_storage_title_images))
                                    MessageTypeItem.Video -> MessageTypeItem(MessageTypeItem.Video, getString(R.string.chat_storage_title_videos))
                                    MessageTypeItem.OtherFiles -> MessageTypeItem(MessageTypeItem.OtherFiles, getString(R.string.chat_storage_title_documents))
                                    MessageTypeItem.Audio -> MessageTypeItem(MessageTypeItem.Audio, getString(R.string.chat_storage_title_audios))
                                    MessageTypeItem.Contact -> MessageTypeItem(MessageTypeItem.Contact, getString(R.string.chat_storage_title_contacts))
                                    MessageTypeItem.Sticker -> MessageTypeItem(MessageTypeItem.Sticker, getString(R.string.chat_storage_title_stickers))
                                    MessageTypeItem.GoodArticle -> MessageTypeItem(MessageTypeItem.GoodArticle, getString(R.string.chat_storage_title_good_articles))
                                    MessageTypeItem.BadArticle -> MessageTypeItem(MessageTypeItem.BadArticle, getString(R.string.chat_storage_title_bad_articles))
                                    MessageTypeItem.GIF -> MessageTypeItem(MessageTypeItem.GIF, getString(R.string.chat_storage_title_gif))
                                    else -> null
                                }

                                item?.let { items.add(it) }
                            }
                        }

                        subscriber.onNext(items)
                        subscriber.onComplete()
                    } catch (exception: Exception) {
                        exception.printStackTrace()
                        subscriber.onError(exception)
                    }
                })
                .subscribeOn(Schedulers.io())
                .doOnSubscribe {
                    if (isFirstLoad) {
                        showLoadingIndicator()
                        isFirstLoad = false
                    }
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ result ->
                    hideLoadingIndicator()
                    // An empty result leaves the old list and adapter untouched, and no size or
                    // count pass is started.
                    if (result.size > 0) {
                        listItems = result
                        chatStorageRecyclerAdapter.setData(listItems)
                        chatStorageRecyclerAdapter.notifyDataSetChanged()

                        // Both passes walk `listItems`, so they start only after the new list is
                        // in place.
                        loadStorage()
                        loadMessageCount()
                    }
                }, { error -> hideLoadingIndicator() })

        rxDisposables.add(disposable)
    }

    /**
     * Fills sizes on an io thread. A type row gets its folder size and path, or size 0 and no path
     * when `getMessageTypeFolder` returns null. The `RecentItem` gets the size of the whole
     * conversation folder plus the total message count. If the conversation record is gone, the
     * `!!` throws and the error is ignored, so no refresh happens.
     */
    private fun loadStorage() {
        val disposable = Observable
                .create(ObservableOnSubscribe<Boolean> { subscriber ->
                    try {
                        val conversation = teamworkApplication.conversationDb.getConversation(tbId, isGroup)

                        for (item in listItems) {
                            if (item is MessageTypeItem) {
                                val folder = getMessageTypeFolder(item)
                                if (folder != null) {
                                    val size = FileUtil.getFolderSize(folder)
                                    item.setSize(size)
                                    item.setPath(folder.path)
                                } else {
                                    item.setSize(0)
                                }
                            } else if (item is RecentItem) {
                                val basePath = ChatStoragePaths.getConversationPath(
                                        requireActivity().applicationContext,
                                        sessionInfo.tbId,
                                        conversation!!.conversationId,
                                        conversation.isGroup
                                )
                                val size = FileUtil.getFolderSize(File(basePath))
                                item.setSize(size)

                                val count = teamworkApplication.conversationDb.countMessages(chatSession)
                                item.setMessageCount(count)
                            }
                        }

                        subscriber.onNext(true)
                        subscriber.onComplete()
                    } catch (exception: Exception) {
                        exception.printStackTrace()
                        subscriber.onError(exception)
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<Boolean> { result ->
                    if (result) {
                        // Every row may have changed, so the whole range is refreshed in one call.
                        chatStorageRecyclerAdapter.notifyItemRangeChanged(0, listItems.size)
                    }
                }, Consumer<Throwable> { error -> })

        rxDisposables.add(disposable)
    }

    /**
     * Fills per-type message counts on an io thread. The `RecentItem` total comes from
     * `loadStorage`, so this pass only handles type rows.
     */
    private fun loadMessageCount() {
        val disposable = Observable
                .create(ObservableOnSubscribe<Boolean> { subscriber ->
                    try {
                        for (item in listItems) {
                            if (item is MessageTypeItem) {
                                val count = getMessageCountByDataType(chatSession, item)
                                item.setMessageCount(count)
                            }
                        }

                        subscriber.onNext(true)
                        subscriber.onComplete()
                    } catch (exception: Exception) {
                        exception.printStackTrace()
                        subscriber.onError(exception)
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<Boolean> { result ->
                    if (result) {
                        chatStorageRecyclerAdapter.notifyItemRangeChanged(0, listItems.size)
                    }
                }, Consumer<Throwable> { error -> })

        rxDisposables.add(disposable)
    }

    /**
     * Deletes the one folder that holds this conversation's storage, then lets `clearStorage`
     * recompute sizes.
     */
    private fun clearAllStorageAction() {
        val list = arrayListOf<String>()
        list.add(ChatStoragePaths.getConversationPath(requireActivity().applicationContext, sessionInfo.tbId, tbId, isGroup))

        clearStorage(list)
    }

    /**
     * Only items that received a path in `loadStorage` contribute a folder. An item whose folder
     * was null, or whose size pass has not run, is skipped. With no paths, nothing is deleted, but
     * sizes are still reloaded.
     */
    fun clearTargetStorage(items: ArrayList<MessageTypeItem>) {
        AlertDialog.Builder(requireActivity())
                .setTitle(R.string.delete_media)
                .setMessage(R.string.delete_media_details_message)
                .setPositiveButton(R.string.ok) { _, _ ->
                    val list = arrayListOf<String>()
                    for (item in items) {
                        item.getPath()?.let { list.add(it) }
                    }

                    clearStorage(list)
                    storageActionMode.hide()
                }
                .setNegativeButton(R.string.cancel) { _, _ -> }
                .show()
    }

    /**
     * Deletes each path recursively on an io thread and then reruns `loadStorage` on the main
     * thread so the shown sizes match the disk. Return values from `deleteRecursively` are not
     * checked, and the emitter always sends true.
     */
    private fun clearStorage(list: ArrayList<String>) {
        val disposable = Observable
                .create(ObservableOnSubscribe<Boolean> { subscriber ->
                    for (path in list) {
                        FileUtil.deleteRecursively(File(path))
                    }

                    subscriber.onNext(true)
                    subscriber.onComplete()
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ result ->
                    if (result) {
                        loadStorage()
                    } else {
                        (activity as BaseActivity).showSnackbar(getString(R.string.delete_media_failed), 0)
                    }
                })

        rxDisposables.add(disposable)
    }

    /**
     * Deletes the conversation record only if it still exists. A missing conversation ends in an
     * error that is ignored. The activity is finished once this completes either way.
     */
    private fun deleteConversationAction() {
        val disposable = Observable
                .create(ObservableOnSubscribe<Conversation> { subscriber ->
                    val conversation = teamworkApplication.conversationDb.getConversation(tbId, isGroup)
                    if (conversation != null) {
                        subscriber.onNext(conversation)
                        subscriber.onComplete()
                    } else {
                        subscriber.onError(Exception())
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ recentConversation ->
                    teamworkApplication.conversationDb.deleteConversation(recentConversation)
                    // The activity closes after deleting the record, and the error branch also
                    // closes it, so both outcomes leave the screen.
                    activity?.finish()
                }, { activity?.finish() })

        rxDisposables.add(disposable)
    }


    /**
     * Backup starts only after the user confirms.
     */
    private fun confirmBackup() {
        AlertDialog.Builder(requireActivity())
                .setMessage(R.string.setting_chat_backup_alert)
                .setPositiveButton(R.string.ok) { _, _ -> backupAction() }
                .setNegativeButton(R.string.cancel) { _, _ -> }
                .show()
    }

    /**
     * Both counters are reset first, because `backupInternalAction` reassigns `totalSize` and
     * `zipFile` only adds to `bytesZipped`. The zip work runs in `map` on an io thread, and the
     * dialog is shown when subscription starts.
     */
    private fun backupAction() {
        totalSize = 0
        bytesZipped = 0
        val disposable = Observable.just(1)
                .map { backupInternalAction() }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { showBackupProgressDialog() }
                .subscribe({ result -> finishBackup(result) })

        rxDisposables.add(disposable)
    }

    /**
     * The message starts at 0 percent; `updateProgress` and `finishBackup` later rewrite it with
     * the same string resource.
     */
    private fun showBackupProgressDialog() {
        progressDialog.setTitle(getString(R.string.setting_chat_backup_in_processing))
        progressDialog.setMessage(getString(R.string.setting_chat_backup_backup_size, 0))
        progressDialog.setCancelable(false)
        progressDialog.setIndeterminate(false)
        progressDialog.show(requireActivity().supportFragmentManager, "ProgressDialogFragment")
    }

    /**
     * Runs on the io thread. It measures the source folder first, so the percentages from
     * `zipFile` have a denominator, then zips it. Any exception is printed and turned into false.
     */
    private fun backupInternalAction(): Boolean {
        try {
            val destinationPath = File(StorageUtils.getBackupZipPath(requireActivity().applicationContext)).absolutePath
            val sourcePath = ChatStoragePaths.getConversationPath(requireActivity().applicationContext, sessionInfo.tbId, tbId, isGroup)

            totalSize = FileUtil.getFolderSize(File(sourcePath))
            return zip(sourcePath, destinationPath)
        } catch (exception: Exception) {
            exception.printStackTrace()
            return false
        }
    }

    /**
     * On success, the message is set to 100 percent and a snackbar with an "open" action appears
     * after a 1000 ms delay. The `isAdded` check stops the delayed code from touching a fragment
     * that has since been removed. On failure, the dialog is simply dismissed, with no message.
     */
    private fun finishBackup(isSuccess: Boolean) {
        if (isSuccess) {
            progressDialog.updateMessage(getString(R.string.setting_chat_backup_backup_size, 100))
            handler.postDelayed({
                if (!isAdded) return@postDelayed
                progressDialog.dismiss()
                (activity as BaseActivity).showSnackbarWithAction(getString(R.string.backup_result_message) + StorageUtils.getBackupDir(requireActivity().applicationContext), 0, getString(R.string.open)) {
                    IntentHelper.openFolder(activity, StorageUtils.getBackupDir(activity))
                }
            }, 1000)
        } else {
            progressDialog.dismiss()
        }
    }

    /**
     * Called from `zipFile` on the io thread, so the dialog update is sent to the UI thread.
     */
    private fun updateProgress(value: Int) {
        requireActivity().runOnUiThread { progressDialog.updateMessage(getString(R.string.setting_chat_backup_backup_size, value)) }
    }

    /**
     * A directory is zipped with entry names cut after the length of its parent path, so each name
     * starts with the folder's own name. For example, source `/a/b/conv` has parent `/a/b` of
     * length 4, and file `/a/b/conv/img/x.jpg` becomes entry `/conv/img/x.jpg`. A single file is
     * stored under its last path component. Any thrown exception makes the method return false.
     */
    private fun zip(sourcePath: String, toLocation: String): Boolean {
        try {
            val sourceFile = File(sourcePath)
            val fos = FileOutputStream(toLocation)
            val zos = ZipOutputStream(BufferedOutputStream(fos))

            if (sourceFile.isDirectory) {
                zipSubFolder(zos, sourceFile, sourceFile.parent.length)
            } else {
                val ext = sourcePath.substring(sourcePath.lastIndexOf('.'))
                if (ext != ".nomedia") {
                    zipFile(zos, sourcePath, getLastPathComponent(sourcePath))
                }
            }

            // Closing the zip stream writes the archive's central directory and closes the wrapped
            // buffered and file streams too.
            zos.close()
        } catch (exception: Exception) {
            exception.printStackTrace()
            return false
        }

        return true
    }

    /**
     * Recurses with the same `basePathLength`, so every entry name stays relative to the one root
     * passed to `zip`. Files ending in `.nomedia` are left out. A failure on one file is printed
     * and skipped, so the rest of the archive is still written, though bytes already counted for
     * that file remain in `bytesZipped`.
     */
    private fun zipSubFolder(out: ZipOutputStream, folder: File, basePathLength: Int) {
        for (file in folder.listFiles()) {
            val filePath = file.path
            val zipEntryName = filePath.substring(basePathLength)
            if (file.isDirectory) {
                zipSubFolder(out, file, basePathLength)
            } else {
                val ext = filePath.substring(filePath.lastIndexOf('.'))
                if (ext != ".nomedia") {
                    try {
                        zipFile(out, filePath, zipEntryName)
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }

                }
            }
        }
    }

    @Throws(IOException::class)
    private fun zipFile(out: ZipOutputStream, filePath: String, destPath: String) {
        val fis = FileInputStream(filePath)
        // Stored files are encrypted; they are decrypted while being written into the archive
        val cipher = FileEncryptor.createCipher(FileEncryptor.getAesKey(), Cipher.DECRYPT_MODE)
        val cis = CipherInputStream(fis, cipher)
        val origin = BufferedInputStream(cis)

        var count: Int
        val data = ByteArray(bufferSize)

        out.putNextEntry(ZipEntry(destPath))
        // `read` returns -1 at end of stream; `also` stores each return value in `count` before
        // the comparison.
        while (origin.read(data, 0, bufferSize).also { count = it } != -1) {
            out.write(data, 0, count)
            bytesZipped += count.toLong()
        }

        origin.close()
        updateProgress(((bytesZipped.toFloat() / totalSize) * 100).toInt())
    }




    /**
     * Returns the last non-empty segment after splitting on "/", so trailing slashes are skipped.
     * For example, "a/b/" splits to ["a", "b", ""] and gives "b". A string made only of slashes
     * gives "".
     */
    private fun getLastPathComponent(s: String): String {
        val segments = s.split("/")
        if (segments.size == 0) return ""
        var lastPathComponent = ""
        var i = segments.size - 1

        while (i >= 0) {
            lastPathComponent = segments[i]
            if (!lastPathComponent.isEmpty()) {
                break
            }
            i -= 1
        }
        return lastPathComponent
    }

    /**
     * Maps a type row to its storage folder for this conversation. `Audio` has no case here, so it
     * gets null, which makes `loadStorage` give it size 0 and no path.
     */
    private fun getMessageTypeFolder(item: MessageTypeItem): File? {
        var file: File? = null
        val type = item.getType()

        when (type) {
            MessageTypeItem.Text -> {
                val path = ChatStoragePaths.getTextPath(requireActivity().applicationContext, sessionInfo.tbId, tbId, isGroup)
                file = File(path)
            }
            MessageTypeItem.Location -> {
                val path = ChatStoragePaths.getLocationPath(requireActivity().applicationContext, sessionInfo.tbId, tbId, isGroup)
                file = File(path)
            }
            MessageTypeItem.Image -> {
                val path = ChatStoragePaths.getImagePath(requireActivity().applicationContext, sessionInfo.tbId, tbId, isGroup)
                file = File(path)
            }
            MessageTypeItem.Video -> {
                val path = ChatStoragePaths.getVideoPath(requireActivity().applicationContext, sessionInfo.tbId, tbId, isGroup)
                file = File(path)
            }
            MessageTypeItem.OtherFiles -> {
                val path = ChatStoragePaths.getOtherFilesPath(requireActivity().applicationContext, sessionInfo.tbId, tbId, isGroup)
                file = File(path)
            }
            MessageTypeItem.Contact -> {
                val path = ChatStoragePaths.getContactPath(requireActivity().applicationContext, sessionInfo.tbId, tbId, isGroup)
                file = File(path)
            }
            MessageTypeItem.Sticker -> {
                val path = ChatStoragePaths.getStickerPath(requireActivity().applicationContext, sessionInfo.tbId, tbId, isGroup)
                file = File(path)
            }
            MessageTypeItem.GoodArticle -> {
                val path = ChatStoragePaths.getGoodArticlePath(requireActivity().applicationContext, sessionInfo.tbId, tbId, isGroup)
                file = File(path)
            }
            MessageTypeItem.BadArticle -> {
                val path = ChatStoragePaths.getBadArticlePath(requireActivity().applicationContext, sessionInfo.tbId, tbId, isGroup)
                file = File(path)
            }
            MessageTypeItem.GIF -> {
                val path = ChatStoragePaths.getGifPath(requireActivity().applicationContext, sessionInfo.tbId, tbId, isGroup)
                file = File(path)
            }
        }

        return file
    }

    /**
     * Counts messages of one type in this conversation. Most types pass a fixed type code to
     * `countByType`. The four file-based types share one `findByType` query, classified once into
     * `fileMap`; a type absent from that map counts 0. `GoodArticle` and `BadArticle` split the
     * same messages on `formState`: states 0, 2, 2 give Good 1 and Bad 2. `GIF` has no case and
     * stays 0.
     */
    private fun getMessageCountByDataType(chatSession: ChatKey, item: MessageTypeItem): Int {
        var result = 0
        val type = item.getType()

        when (type) {
            MessageTypeItem.Text -> {
                result = teamworkApplication.conversationDb.countByType(chatSession, 1)
            }
            MessageTypeItem.Location -> {
                result = teamworkApplication.conversationDb.countByType(chatSession, 2)
            }
            MessageTypeItem.Image, MessageTypeItem.Video, MessageTypeItem.OtherFiles, MessageTypeItem.Contact -> {
                if (fileMap == null) {
                    val chatMessages = teamworkApplication.conversationDb.findByType(chatSession, 3)
                    fileMap = getMessageCountByFileType(chatMessages)
                }

                fileMap?.let { map ->
                    if (map.containsKey(type)) {
                        map[type]?.let { result = it }
                    }
                }
            }
            MessageTypeItem.Sticker -> {
                result = teamworkApplication.conversationDb.countByType(chatSession, 6)
            }
            MessageTypeItem.GoodArticle -> {
                val chatMessages = teamworkApplication.conversationDb.findByType(chatSession, 7)
                result = chatMessages.count { message -> message.content.toJson().optInt("formState") != 2 }
            }
            MessageTypeItem.BadArticle -> {
                val chatMessages = teamworkApplication.conversationDb.findByType(chatSession, 7)
                result = chatMessages.count { message -> message.content.toJson().optInt("formState") == 2 }
            }
            MessageTypeItem.Audio -> {
                result = teamworkApplication.conversationDb.countByType(chatSession, 5)
            }
        }

        return result
    }

    /**
     * Counts messages by the content type of their first file only, and messages without files are
     * dropped. Prefixes are tried in order: "image", then "video", then "text/vcard", else other
     * files. For example, first files `image/png`, `video/mp4`, `application/pdf` and `image/jpeg`
     * give Image 2, Video 1 and OtherFiles 1, with no Contact key at all.
     */
    private fun getMessageCountByFileType(list: ArrayList<ChatMessage>): HashMap<Int, Int> {
        val map = HashMap<Int, Int>()

        if (list.size > 0) {
            // Every message content is cast to PushFileMetaData, so this relies on the caller passing only
            // type-3 messages.
            for (message in list.map { message -> message.content as PushFileMetaData }.filter { content -> content.files != null && content.files.size > 0 }) {
                // Each message falls into exactly one branch. A key is added with value 1 on first
                // sight and incremented after that.
                when {
                    message.files[0].contentType.startsWith("image") -> {
                        if (map.containsKey(MessageTypeItem.Image)) {
                            map[MessageTypeItem.Image]?.let { value -> map[MessageTypeItem.Image] = value.plus(1) }
                        } else {
                            map[MessageTypeItem.Image] = 1
                        }
                    }
                    message.files[0].contentType.startsWith("video") -> {
                        if (map.containsKey(MessageTypeItem.Video)) {
                            map[MessageTypeItem.Video]?.let { value -> map[MessageTypeItem.Video] = value.plus(1) }
                        } else {
                            map[MessageTypeItem.Video] = 1
                        }
                    }
                    message.files[0].contentType.startsWith("text/vcard") -> {
                        if (map.containsKey(MessageTypeItem.Contact)) {
                            map[MessageTypeItem.Contact]?.let { value -> map[MessageTypeItem.Contact] = value.plus(1) }
                        } else {
                            map[MessageTypeItem.Contact] = 1
                        }
                    }
                    else -> {
                        if (map.containsKey(MessageTypeItem.OtherFiles)) {
                            map[MessageTypeItem.OtherFiles]?.let { value -> map[MessageTypeItem.OtherFiles] = value.plus(1) }
                        } else {
                            map[MessageTypeItem.OtherFiles] = 1
                        }
                    }
                }
            }
        }

        return map
    }
}
