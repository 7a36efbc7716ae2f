/*
 * Shows a three-column grid of the photos or videos in one gallery album, letting the user pick
 * photos up to a limit or open a video in an editor. Item type, album id, pick limit and a
 * caller-supplied bundle come from newInstance arguments, or from saved state after recreation.
 * onCreate builds the adapter, onViewCreated attaches it, and onStart starts one background load
 * of the album. Picks are kept as grid positions and turned back into items only when the user
 * taps done or next. Results from the preview and video editor activities are copied into the host
 * activity's result before it finishes.
 */
package com.allara.teamwork.ui.multimedia

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.allara.teamwork.ui.BaseFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.GridSpacingItemDecoration
import unnamed.R

class ImagePickerFragment :BaseFragment (){
    /**
     * Only photo mode shows the done menu and supports multi-selection; in video mode a tap opens
     * the editor instead.
     */
    private var itemType = ITEM_TYPE_PHOTO
    private var albumId = 0
    private var maxMediaPick = 1
    private var bundle: Bundle? = null
    private var imagePickerItems = ArrayList<ImagePickerItem>()
    /**
     * Holds grid positions in tap order, not items. The adapter gets this list when it is built
     * and again through setSelectedItems after each add.
     */
    private var selectedItems = ArrayList<Int>()
    private lateinit var  recyclerViewAdapter : ImagePickerAdapter
    /**
     * Set back to true when onDestroyView cancels a running load, so the next onStart loads the
     * album again.
     */
    private  var isFirstStart = true
    private var loadJob: Job? = null
    /**
     * Looked up on every access through requireView, so it is only usable while the fragment has a
     * view.
     */
    private val recyclerView: RecyclerView get() = requireView().findViewById<RecyclerView>(R.id.recyclerView)!!

    /**
     * Non-OK results and missing data leave the picker open. A preview that returns an empty list
     * with OK finishes the activity without setting a result.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when(requestCode){

            REQUEST_PREVIEW_IMAGE ->{
                // If the preview sent no item list, nothing happens and the picker stays open.
                data?.getParcelableArrayListExtra<ImagePickerItem>(EXTRA_IMAGE_PICKER_ITEMS)?.let {
                    if (resultCode == Activity.RESULT_OK){
                        if (it.isEmpty()){
                            requireActivity().finish()
                        }else{
                            requireActivity().setResult(Activity.RESULT_OK, Intent().apply {
                                putExtra(EXTRA_BUNDLE,bundle)
                                putParcelableArrayListExtra(EXTRA_IMAGE_PICKER_ITEMS,it)
                            })
                            requireActivity().finish()
                        }
                    }
                }
            }

            REQUEST_PREVIEW_VIDEO ->{
                // The editor's intent is passed back to the caller as it is, without the stored
                // bundle.
                if (resultCode == Activity.RESULT_OK&&data!=null){
                    requireActivity().setResult(Activity.RESULT_OK, data)
                    requireActivity().finish()
                }
            }
        }
    }

 

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        if (itemType == ITEM_TYPE_PHOTO) {
            inflater?.inflate(R.menu.done, menu)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item?.itemId) {

            R.id.next -> {
                goImagePreview()
                return true
            }

            R.id.done -> {
                // Done with nothing picked finishes without setting a result.
                if (selectedItems.isEmpty()) {
                    requireActivity().finish()
                } else {
                    val pickedList = ArrayList<ImagePickerItem>()
                    // Items are gathered in tap order. For example, selectedItems [4, 1] gives
                    // item 4 and then item 1.
                    for (i in selectedItems) {
                        pickedList.add(imagePickerItems[i])
                    }
                    requireActivity().setResult(Activity.RESULT_OK, Intent().apply {
                        putExtra(EXTRA_BUNDLE, bundle)
                        putParcelableArrayListExtra(EXTRA_IMAGE_PICKER_ITEMS, pickedList)
                    })
                    requireActivity().finish()
                }
                return true
            }

        }
        return super.onOptionsItemSelected(item)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // Saved state wins over arguments, so values restored after recreation are not replaced by
        // the original arguments.
        if (savedInstanceState != null) {
            itemType = savedInstanceState.getInt(EXTRA_ITEM_TYPE)
            albumId = savedInstanceState.getInt(EXTRA_ALBUM_ID)
            maxMediaPick = savedInstanceState.getInt(EXTRA_MAX_MEDIA_PICK)
            bundle = savedInstanceState.getBundle(EXTRA_BUNDLE)
        } else {
            arguments?.let {
                itemType = it.getInt(EXTRA_ITEM_TYPE)
                albumId = it.getInt(EXTRA_ALBUM_ID)
                // Falls back to 10 only when the key is absent. newInstance always writes this
                // key.
                maxMediaPick = it.getInt(EXTRA_MAX_MEDIA_PICK,10)
                bundle = it.getBundle(EXTRA_BUNDLE)
            }
        }
        // The adapter is created before any view exists, so setupRecyclerView can attach it in
        // onViewCreated.
        initAdapter()
        updateActionBarTitle(getActionBarTitle())
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        with(outState) {
            putInt(EXTRA_ITEM_TYPE, itemType)
            putInt(EXTRA_ALBUM_ID, albumId)
            putInt(EXTRA_MAX_MEDIA_PICK, maxMediaPick)
            putBundle(EXTRA_BUNDLE, bundle)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_image_picker, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupRecyclerView()
    }

    override fun onDestroyView() {
        // A load that already finished leaves isFirstStart false, so the loaded items are kept
        // when the view is rebuilt.
        if (loadJob?.isActive == true) {
            loadJob?.cancel()
            isFirstStart = true
        }
        loadJob = null
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
        // Makes onStart load only once per fragment, not on every return from another activity.
        if (isFirstStart){
            refreshList(albumId)
            isFirstStart = false
        }
    }

 
    private fun initAdapter() {
        recyclerViewAdapter = ImagePickerAdapter(requireActivity(), imagePickerItems, selectedItems).apply {
            setListener(object : ImagePickerAdapter.Listener {
                override fun onItemEvent(position: Int, event: String) {

                    when (itemType) {

                        ITEM_TYPE_PHOTO -> {

                            // Both the check box and the image itself toggle selection; any other
                            // event string is ignored.
                            if (event == "EVENT_CHECK_BOX_CLICK" || event == "EVENT_MAIN_IMAGE_CLICK") {
                                when {

                                    // Deselecting is checked first, so a picked item can still be
                                    // removed once the limit is reached. For example, with a limit
                                    // of 3 and 3 picked, tapping a new item only shows the toast.
                                    selectedItems.contains(position) -> removeFromSelectedList(position)

                                    selectedItems.size == maxMediaPick -> {
                                        Toast.makeText(
                                            requireActivity(),
                                            getString(R.string.maximum_limit_reached),
                                            Toast.LENGTH_SHORT
                                        ).show()
                                    }

                                    else -> addToSelectedList(position)
                                }

                                // The title shows the pick count, for example "2" when two are
                                // picked, and goes back to the base title when none are picked.
                                val customTitle = if (selectedItems.isNotEmpty()) {
                                    getString(R.string.items_selected, selectedItems.size.toString())
                                } else {
                                    getActionBarTitle()
                                }
                                updateActionBarTitle(customTitle)
                            }
                        }

                        ITEM_TYPE_VIDEO -> {
                            startActivityForResult(
                                Intent(requireActivity(), VideoEditorActivity::class.java).apply {
                                    putExtra("EXTRA_VIDEO_PATH", imagePickerItems[position].path)
                                }, REQUEST_PREVIEW_VIDEO)
                        }
                    }
                }
            })
        }
    }

    private fun addToSelectedList(position: Int) {
        val item = imagePickerItems[position]
        // The item's own flag and the position list are both updated, and only the tapped cell is
        // rebound.
        item.setSelected(true)
        selectedItems.add(position)
        recyclerViewAdapter.setSelectedItems(selectedItems)
        recyclerViewAdapter.notifyItemChanged(position)
    }

    private fun removeFromSelectedList(position: Int) {
        val item = imagePickerItems[position]
        item.setSelected(false)
        // On a list of Int, Kotlin's remove takes the value, so this removes the position itself,
        // not the entry at that index.
        selectedItems.remove(position)
        recyclerViewAdapter.notifyItemChanged(position)
        // Every remaining picked cell is rebound, because removing one entry moves each later
        // entry to a lower index in selectedItems.
        selectedItems.forEach {
            recyclerViewAdapter.notifyItemChanged(it)
        }
    }

    private fun setupRecyclerView() {
        val linearLayoutManager = GridLayoutManager(requireActivity(), 3)
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        (recyclerView.itemAnimator as? SimpleItemAnimator)?.supportsChangeAnimations = false
        recyclerView.apply {
            layoutManager = linearLayoutManager
            itemAnimator=itemAnimator
            adapter = recyclerViewAdapter
            setHasFixedSize(true)
            addItemDecoration(GridSpacingItemDecoration(resources.getDimensionPixelSize(R.dimen.grid_spacing), 3))
        }
    }

   

    private fun goImagePreview() {
        if (selectedItems.isEmpty()) {
            Toast.makeText(requireActivity(), R.string.no_item_selected, Toast.LENGTH_SHORT).show()
            return
        }
        val pickedItems = ArrayList<ImagePickerItem>()
        for (position in selectedItems) {
            val pickerItem = imagePickerItems[position]
            // Each item is given its grid position before it is sent, so items coming back from
            // the preview still carry where they came from.
            pickerItem.setPosition(position)
            pickedItems.add(pickerItem)
        }
        startActivityForResult(Intent(requireActivity(), ImagePreviewActivity::class.java).apply {
            putExtra("EXTRA_MODE", 1)
            putParcelableArrayListExtra(EXTRA_IMAGE_PICKER_ITEMS, pickedItems)
        }, REQUEST_PREVIEW_IMAGE)
    }

   

   
    private fun refreshList(albumId: Int) {
        // Runs on the main thread. The job is kept so onDestroyView can cancel a load that is
        // still running.
        loadJob = GlobalScope.launch(Dispatchers.Main) {
            val pickerItems = withContext(Dispatchers.IO) {
                var items = ArrayList<ImagePickerItem>()
                // Any failure while querying gives an empty list, which leaves the grid empty
                // instead of crashing.
                try {
                    val albums = if (itemType == ITEM_TYPE_PHOTO) {
                        PhotoGalleryImageProvider.getPhotoAlbum(requireActivity().applicationContext, listOf(albumId))
                    } else {
                        PhotoGalleryImageProvider.getVideoAlbum(requireActivity().applicationContext, listOf(albumId))
                    }
                    if (albums.isNotEmpty()) {
                        // Only the first returned album is used, even though the query takes a
                        // list of ids.
                        items = albums[0].items
                    }
                } catch (noSuchFile: Exception) {
                    noSuchFile.printStackTrace()
                }
                items
            }
            // This runs back on the main thread after withContext, so it is safe to touch the
            // adapter and the view here.
            imagePickerItems = pickerItems
            recyclerViewAdapter.setItems(imagePickerItems)
            // Swapping in the same adapter with true drops the existing item views so that every
            // cell is rebound from the new list.
            recyclerView.swapAdapter(recyclerViewAdapter, true)
        }
    }
    companion object {
        const val EXTRA_ITEM_TYPE = "EXTRA_ITEM_TYPE"
        const val EXTRA_ALBUM_ID = "EXTRA_ALBUM_ID"
        const val EXTRA_MAX_MEDIA_PICK = "EXTRA_MAX_MEDIA_PICK"
        const val EXTRA_BUNDLE = "EXTRA_BUNDLE"
        const val EXTRA_IMAGE_PICKER_ITEMS = "EXTRA_IMAGE_PICKER_ITEMS"
        const val REQUEST_PREVIEW_IMAGE = 1
        const val REQUEST_PREVIEW_VIDEO = 2

        const val ITEM_TYPE_PHOTO = 0
        const val ITEM_TYPE_VIDEO = 1

        /**
         * Stores the values in arguments, where onCreate reads them, so they are rebuilt with the
         * fragment after the system recreates it.
         */
        fun newInstance(
            actionBarTitle: String,
            itemType: Int,
            albumId: Int,
            maxFileCount: Int,
            bundle: Bundle?
        ): ImagePickerFragment {

            return  ImagePickerFragment ().apply {
                setActionBarTitle(actionBarTitle)
                arguments = Bundle().apply {
                    putInt(EXTRA_ITEM_TYPE, itemType)
                    putInt(EXTRA_ALBUM_ID, albumId)
                    putInt(EXTRA_MAX_MEDIA_PICK, maxFileCount)
                    putBundle(EXTRA_BUNDLE, bundle)
                }
            }
        }
    }
}
