/*
 * Lists the devices that a discovery session finds and returns the one the user taps. The inner
 * adapter receives arrival and removal callbacks from the session, keeps the devices in an ordered
 * list and tells every registered list observer to refresh. The session is opened in onCreate for
 * the transport named in the fragment arguments, searches only between onResume and onPause, and
 * is closed in onDestroy. A tap hands the address back as the activity result, finishes the
 * activity, may save the address and open the main menu, then broadcasts a session-shutdown
 * action.
 */
package ru.telvevan.androidclient;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import ru.telvevan.portableclient.DiscoverySession;
import ru.telvevan.portableclient.IDeviceProviderReceiver;
import ru.telvevan.praktik.R;

/**
 * A simple {@link Fragment} subclass.
 */
public final class DeviceSearchFragment extends Fragment {

    /** \ingroup android
     */
    private static final class DeviceEntry {
        /**
         * Taken from nextId, so ids never repeat within one adapter even after removals, which is
         * what hasStableIds promises.
         */
        long id;
        String displayName;
        String address;
    }
    /** \ingroup android
     */
    private final class DeviceAdapter implements IDeviceProviderReceiver, ListAdapter {
        /**
         * A set, so an observer registered twice is still called once per change.
         */
        private final HashSet<DataSetObserver> observers = new HashSet<DataSetObserver>();
        private final ArrayList<DeviceEntry> devices = new ArrayList<>();
        private long nextId = 0;
        /**
         * Resolved through getActivity() when the adapter is built, so the adapter can only be
         * created while the fragment is attached, as it is in onCreate.
         */
        private final LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        String getAddress(int position) {
            return devices.get(position).address;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        /**
         * Observers are told even when the list was already empty.
         */
        public void clearDevices() {
            devices.clear();
            for (DataSetObserver o : observers) {
                o.onChanged();
            }
        }

        @Override
        public void deviceArrived(String deviceAddress, String displayName) {
            // There is no duplicate check, so the same address reported twice gives two rows.
            // Example: A arrives as id 0 and B as id 1, then A leaves and C arrives as id 2, so
            // positions 0 and 1 now carry ids 1 and 2.
            DeviceEntry e = new DeviceEntry();
            e.id = nextId++;
            e.address = deviceAddress;
            e.displayName = displayName;
            devices.add(e);
            for (DataSetObserver o : observers) {
                o.onChanged();
            }
        }

        @Override
        public void deviceRemoved(String deviceAddress) {
            // Removes only the first entry with this address, and observers are notified only when
            // one was found.
            Iterator<DeviceEntry> it = devices.iterator();
            while (it.hasNext()) {
                DeviceEntry e = it.next();
                if (e.address.equals(deviceAddress)) {
                    it.remove();
                    for (DataSetObserver o : observers) {
                        o.onChanged();
                    }
                    break;
                }
            }
        }

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int position) {
            return devices.get(position);
        }

        @Override
        public long getItemId(int position) {
            return devices.get(position).id;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            // A recycled view is reused as it is because there is a single view type, so it always
            // has the device_discovery_item layout.
            if (convertView != null) {
                view = convertView;
            } else {
                view = inflater.inflate(R.layout.device_discovery_item, parent, false);
            }
            TextView nameView = (TextView)view.findViewById(R.id.displayName);
            nameView.setText(devices.get(position).displayName);
            return view;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isEmpty() {
            return devices.isEmpty();
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            observers.add(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            observers.remove(observer);
        }

    }

    private DiscoverySession session;
    private DeviceAdapter adapter;

    /**
     * Required empty public constructor
     */
    public DeviceSearchFragment() {
    }

    private void saveSelectedDevice(String address) {
        // On API level 21 and above this returns at once, so the address is not stored and
        // MainMenuActivity is not started either.
        if (Build.VERSION.SDK_INT >= 21) return; // Don't save
        PreferenceManager.getDefaultSharedPreferences(getContext())
                .edit()
                .putString("saved_device", address)
                .apply();
        Intent intent = new Intent(getContext(), MainMenuActivity.class);
        startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        adapter = new DeviceAdapter();
        // getArguments() is null when no bundle was set, so the fragment must be created with
        // arguments that hold "transport".
        session = AndroidClientApplication.getInstance().getPortableClient().startDiscovery(
                adapter,
                getArguments().getString("transport"));

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fragment_device_search, container, false);
        if (view != null) {
            ListView list = (ListView)view.findViewById(R.id.devices);
            list.setAdapter(adapter);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    String deviceAddress = adapter.getAddress(position);
                    Intent data = new Intent();
                    data.putExtra("device", deviceAddress);
                    Activity a = getActivity();
                    // finish() only schedules the close, so the save and broadcast below still run
                    // while the fragment is attached and getContext() is available.
                    a.setResult(Activity.RESULT_OK, data);
                    a.finish();
                    saveSelectedDevice(deviceAddress);
                    Intent intent = new Intent();
                    intent.setAction("ru.telvevan.control.commandSHUTDOWN_CLIENT_SESSION_ACTIVITY");
                    getContext().sendBroadcast(intent);
                }
            });
        }
        return view;
    }

    @Override
    public void onDestroy() {
        session.close();
        super.onDestroy();
    }
    @Override
    public void onPause() {
        // Pausing stops discovery and empties the list; onResume restarts the search, and the list
        // refills from fresh arrivals.
        session.stopSearch();
        adapter.clearDevices();
        super.onPause();
    }
    @Override
    public void onResume() {
        super.onResume();
        session.startSearch();
    }

}
