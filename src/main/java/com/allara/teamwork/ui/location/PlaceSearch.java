package com.allara.teamwork.ui.location;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.location.Address;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.allara.teamwork.R;

import java.util.List;

import unnamed.LocationUtils;
import unnamed.ServiceLocator;

/**
 * Confirms the point chosen on the map: shows its coordinates and the address found for it by
 * reverse geocoding, and reports the place to the listener when the user selects it.
 */
public class PlaceSearch extends DialogFragment {

    public interface Listener {
        void onSelectClick(CustomPlace placeResult);
    }

    private static final String ARG_LATITUDE = "ARG_LATITUDE";
    private static final String ARG_LONGITUDE = "ARG_LONGITUDE";

    private Listener listener;
    private CustomPlace place;

    public PlaceSearch() {
    }

    public PlaceSearch(double latitude, double longitude) {
        Bundle args = new Bundle();
        args.putDouble(ARG_LATITUDE, latitude);
        args.putDouble(ARG_LONGITUDE, longitude);
        setArguments(args);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final double latitude = requireArguments().getDouble(ARG_LATITUDE);
        final double longitude = requireArguments().getDouble(ARG_LONGITUDE);
        place = new CustomPlace(latitude, longitude, null, null, null);

        View view = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_place_search, null);
        final TextView nameView = view.findViewById(R.id.placeName);
        final TextView addressView = view.findViewById(R.id.placeAddress);
        TextView coordinateView = view.findViewById(R.id.placeCoordinate);
        coordinateView.setText(LocationUtils.INSTANCE.convertToDMS(latitude, longitude));
        nameView.setVisibility(View.GONE);
        addressView.setText(R.string.place_search_loading);

        lookUpAddress(latitude, longitude, nameView, addressView);

        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.place_search_title)
                .setView(view)
                .setPositiveButton(R.string.place_search_select, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onSelectClick(place);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    @SuppressLint("StaticFieldLeak")
    private void lookUpAddress(final double latitude, final double longitude, final TextView nameView, final TextView addressView) {
        final android.content.Context context = requireContext().getApplicationContext();
        new AsyncTask<Void, Void, List<Address>>() {
            @Override
            protected List<Address> doInBackground(Void... voids) {
                try {
                    return ServiceLocator.getGeocoder(context).getFromLocation(latitude, longitude, 1);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(List<Address> addresses) {
                if (addresses == null || addresses.isEmpty()) {
                    addressView.setText(R.string.place_search_no_address);
                    return;
                }
                Address address = addresses.get(0);
                StringBuilder line = new StringBuilder();
                for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                    line.append(' ').append(address.getAddressLine(i));
                }
                String addressLine = line.toString().trim();
                place = new CustomPlace(latitude, longitude, address.getFeatureName(), addressLine, address.getUrl());

                if (!TextUtils.isEmpty(address.getFeatureName())) {
                    nameView.setText(address.getFeatureName());
                    nameView.setVisibility(View.VISIBLE);
                }
                addressView.setText(addressLine);
            }
        }.execute();
    }
}
