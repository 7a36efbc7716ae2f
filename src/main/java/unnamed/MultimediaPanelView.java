/*
 * Drives a chat input panel with a horizontal strip of image thumbnails and a share button.
 * Tapping a thumbnail opens a preview of that single image. Long-pressing starts a drag; dropping
 * it on the drop zone sends the image together with the JSON taken from the host's reply preview.
 * loadThumbnails fills the adapter from a background task and shows the empty view when nothing
 * matches. The context and the chat fragment are both read through chatHost on each use, so the
 * panel relies on that fragment being attached.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.core.view.ViewCompat;

import com.allara.teamwork.ui.chat.ChatFragment;
import com.allara.teamwork.ui.multimedia.AlbumEntry;
import com.allara.teamwork.ui.multimedia.ImagePickerItem;
import com.allara.teamwork.ui.multimedia.PhotoGalleryImageProvider;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MultimediaPanelView {

    private ChatInputPanelController chatHost;

    private View container;
    private RecyclerView thumbnailList;
    private View emptyView;
    private ImageView shareButton;

    private FrameLayout dropZone;
    private TextView dropHint;

    private ThumbnailAdapter adapter;
    private LinearLayoutManager layoutManager;

    /**
     * The adapter starts with an empty list, so it reports zero items until loadThumbnails
     * delivers some. getContext is called here, so the host's fragment must already have a context
     * when the panel is built.
     */
    public MultimediaPanelView(View rootView, ChatInputPanelController chatHost) {
        this.chatHost = chatHost;

        container = rootView.findViewById(R.id.pnlMultimedia);
        thumbnailList = rootView.findViewById(R.id.rcvThumbnail);
        emptyView = rootView.findViewById(R.id.tvEmpty);
        shareButton = rootView.findViewById(R.id.btnShare);

        dropZone = rootView.findViewById(R.id.viewDropTarget);
        dropHint = rootView.findViewById(R.id.tvDropHint);

        adapter = new ThumbnailAdapter(getContext(), new ArrayList<ImagePickerItem>());
        adapter.setOnThumbnailActionListener(new ThumbnailAdapter.OnThumbnailActionListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The tapped item is wrapped in a one-element list and given its adapter position
                // before the preview opens.
                ArrayList<ImagePickerItem> selected = new ArrayList<>();
                ImagePickerItem item = adapter.getItem(position);
                item.setPosition(position);
                selected.add(item);
                IntentHelper.openImagePreview(getChat(), selected, 1, null, 3);
            }

            @Override
            public void onItemLongClick(View view, int position) {
                // The drop-zone listener below captures this one-element list, so a drop sends
                // only the long-pressed item.
                ArrayList<ImagePickerItem> selected = new ArrayList<>();
                ImagePickerItem item = adapter.getItem(position);
                item.setPosition(position);
                selected.add(item);

                // The clip data carries only a fixed label, and the local state is the view
                // itself. The drop handler reads neither and sends the captured list instead.
                ClipData dragData = new ClipData("Thumbnail", new String[] { ClipDescription.MIMETYPE_TEXT_PLAIN }, new ClipData.Item("Thumbnail"));
                View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(view);
                view.startDrag(dragData, shadowBuilder, view, 0);

                // ACTION_DRAG_ENDED below restores the dragged thumbnail from 0.2 alpha back to
                // 1.0.
                dropZone.setVisibility(View.VISIBLE);
                ViewCompat.setAlpha(view, 0.2f);

                // Dropping the thumbnail onto the drop zone sends the image.
                dropZone.setOnDragListener(new View.OnDragListener() {
                    // Every long press replaces the listener, so a drop sends the list from the
                    // latest drag. Returning true for every action, ACTION_DRAG_STARTED included,
                    // keeps the drop zone receiving the rest of that drag's events.
                    @Override
                    public boolean onDrag(View target, DragEvent event) {
                        int action = event.getAction();
                        switch (action) {
                            case DragEvent.ACTION_DROP:
                                // The reply JSON is taken only on an actual drop. A drag that ends
                                // anywhere else never calls takeReplyAsJson.
                                JSONObject replyMessage = chatHost.getReplyPreview().takeReplyAsJson();
                                getChat().getImagePickerHandler().sendMediaItems(selected, replyMessage);
                                break;
                            case DragEvent.ACTION_DRAG_STARTED:
                                break;
                            case DragEvent.ACTION_DRAG_ENTERED:
                                // Entering tints the zone and shows the hint. Exiting or ending
                                // the drag clears both, so the tint lasts no longer than the drag.
                                dropZone.setBackgroundColor(Color.parseColor("#80000000"));
                                dropHint.setVisibility(View.VISIBLE);
                                break;
                            case DragEvent.ACTION_DRAG_EXITED:
                                dropZone.setBackgroundColor(Color.TRANSPARENT);
                                dropHint.setVisibility(View.GONE);
                                break;
                            case DragEvent.ACTION_DRAG_ENDED:
                                dropZone.setBackgroundColor(Color.TRANSPARENT);
                                dropHint.setVisibility(View.GONE);
                                ViewCompat.setAlpha(view, 1.0f);
                                break;
                        }
                        return true;
                    }
                });
            }
        });
        // Sets a horizontal, non-reversed layout. setHasFixedSize tells RecyclerView that changes
        // to the items don't alter the list's own size.
        layoutManager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
        thumbnailList.setHasFixedSize(true);
        thumbnailList.setLayoutManager(layoutManager);
        thumbnailList.addItemDecoration(new DividerItemDecoration(getContext(), 0));
        thumbnailList.setAdapter(adapter);

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any target that isn't a Contact is cast to Group. The resulting title is the
                // text_share string, a space, then the contact's display name or the group's name.
                Entity entity = getChat().getChatTarget();
                String title = entity instanceof Contact ? ((Contact) entity).getDisplayName() : ((Group) entity).getName();
                title = getContext().getString(R.string.text_share) + " " + title;

                IntentHelper.openAlbumPicker(getChat(), title, 3);
            }
        });
    }

    public void show() {
        container.setVisibility(View.VISIBLE);
    }

    public void hide() {
        container.setVisibility(View.GONE);
    }

    /**
     * Disabling dims both the share button and the strip to 0.5 alpha, but only the share button
     * is disabled directly. Thumbnails pick up the adapter flag in bind, so notifyItemRangeChanged
     * rebinds every current item to apply it.
     */
    public void setEnabledState(boolean enabled) {
        if (enabled) {
            ViewCompat.setAlpha(shareButton, 1.0f);
            ViewCompat.setAlpha(thumbnailList, 1.0f);
            shareButton.setEnabled(true);
        } else {
            ViewCompat.setAlpha(shareButton, 0.5f);
            ViewCompat.setAlpha(thumbnailList, 0.5f);
            shareButton.setEnabled(false);
        }
        adapter.setItemsEnabled(enabled);
        adapter.notifyItemRangeChanged(0, adapter.getItemCount());
    }

    /**
     * Each call starts a new AsyncTask. The album query runs off the main thread, and
     * onPostExecute touches the adapter and the empty view on the main thread.
     */
    @SuppressLint("StaticFieldLeak")
    public void loadThumbnails() {
        new AsyncTask<Void, Void, ArrayList<ImagePickerItem>>() {
            @Override
            protected void onPreExecute() {
            }

            @Override
            protected ArrayList<ImagePickerItem> doInBackground(Void... voids) {
                ArrayList<ImagePickerItem> result =  null;

                try {
                    // Any exception from the provider is printed and swallowed, which leaves
                    // result null; onPostExecute treats that the same as no images.
                    List<AlbumEntry> albums = PhotoGalleryImageProvider.INSTANCE.getPhotoAlbum(getContext().getApplicationContext(), new ArrayList<>());

                    if (albums.size() > 0) {
                        // Every album is scanned, and the last one whose name equals the
                        // album_recent_camera_photos string, ignoring case, supplies the result.
                        // If none matches, result stays null.
                        for (AlbumEntry album : albums) {
                            if (album.getName().equalsIgnoreCase(getContext().getString(R.string.album_recent_camera_photos))) {
                                result = album.getItems();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return result;
            }

            @Override
            protected void onPostExecute(ArrayList<ImagePickerItem> imagePickerItems) {
                // A null or empty result shows the empty view and keeps whatever items the adapter
                // already had. A non-empty list replaces the adapter's list outright.
                if (imagePickerItems != null && imagePickerItems.size() > 0) {
                    adapter.setItems(imagePickerItems);
                    adapter.notifyDataSetChanged();

                    emptyView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
        }.execute();
    }

    /**
     * Reads through chatHost on every call rather than caching the fragment.
     */
    public ChatFragment getChat() {
        return chatHost.getChatFragment();
    }

    /**
     * Fragment.getContext returns null while the fragment is detached, and every caller here
     * dereferences the result.
     */
    public Context getContext() {
        return chatHost.getChatFragment().getContext();
    }

    /**
     * Holds the list it is given by reference, both in the constructor and in setItems, so changes
     * to that list show on the next bind.
     */
    public static class ThumbnailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private ArrayList<ImagePickerItem> items;
        private Context context;
        private LayoutInflater inflater;
        private OnThumbnailActionListener listener;
        /**
         * Read only in onBindViewHolder, so a change reaches visible items only after a rebind, as
         * setEnabledState triggers.
         */
        private boolean itemsEnabled = true;

        public void setOnThumbnailActionListener(OnThumbnailActionListener clicklistener) {
            listener = clicklistener;
        }

        public ThumbnailAdapter(Context context, ArrayList<ImagePickerItem> items) {
            this.context = context;
            this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.items = items;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            ImagePickerItem item = items.get(i);
            ((ThumbnailViewHolder)viewHolder).bind(item, itemsEnabled);
        }

        /**
         * Each holder keeps the listener that was current when it was created. A listener set
         * later reaches only holders created after that.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = inflater.inflate(R.layout.thumbnail_item, viewGroup, false);
            RecyclerView.ViewHolder viewHolder = new ThumbnailViewHolder(view, listener);
            return viewHolder;
        }

        public ArrayList<ImagePickerItem> getItems() {
            return items;
        }

        public void setItems(ArrayList<ImagePickerItem> items) {
            this.items = items;
        }

        public boolean isItemsEnabled() {
            return itemsEnabled;
        }

        public void setItemsEnabled(boolean itemsEnabled) {
            this.itemsEnabled = itemsEnabled;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public ImagePickerItem getItem(int position) {
            return items.get(position);
        }

        public interface OnThumbnailActionListener {
            void onItemClick(View view, int position);
            void onItemLongClick(View view, int position);
        }

        public class ThumbnailViewHolder extends RecyclerView.ViewHolder {
            public ImageView thumbnailView;
            public OnThumbnailActionListener listener;

            public ThumbnailViewHolder(View itemView, OnThumbnailActionListener listener) {
                super(itemView);
                this.listener = listener;
                thumbnailView = itemView.findViewById(R.id.ivThumbnailImage);
                thumbnailView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Taps are dropped while getAdapterPosition is NO_POSITION, as it is for
                        // an item being removed or not yet laid out.
                        if (ThumbnailViewHolder.this.listener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                            ThumbnailViewHolder.this.listener.onItemClick(view, getAdapterPosition());
                        }
                    }
                });

                thumbnailView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        if (ThumbnailViewHolder.this.listener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                            ThumbnailViewHolder.this.listener.onItemLongClick(view, getAdapterPosition());
                        }
                        // Returns true even when there is no listener, so the long press is always
                        // consumed and no click follows it.
                        return true;
                    }
                });
            }

            /**
             * An image loads only when the URI string is non-empty; otherwise the ImageView is
             * left as it is. The load is resized to a square default_thumbnail_size pixels wide,
             * rotated by the item's orientation, center-cropped, and never scaled up.
             */
            public void bind(ImagePickerItem item, boolean enabled) {
                int width = context.getResources().getDimensionPixelSize(R.dimen.default_thumbnail_size);
                if (!TextUtils.isEmpty(item.getImageUri())) {
                    Uri imageUri = Uri.parse(item.getImageUri());
                    ServiceLocator.getImageLoader(context)
                            .load(imageUri)
                            .resize(width, width)
                            .rotate((float) item.getOrientation())
                            .centerCrop()
                            .onlyScaleDown()
                            .into(thumbnailView);
                }

                // Applied on every bind, whether or not an image load was started.
                thumbnailView.setEnabled(enabled);
            }
        }
    }
}
