package jp.selnelio.sp_tdcv140_fi4;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Lists the paired devices of the default adapter. A tap returns RESULT_OK with the device's
 * address under EXTRA_DEVICE_ADDRESS, which MainActivity.connectDevice connects to.
 */
public class DeviceListActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    public static final String EXTRA_DEVICE_ADDRESS = "device_address";

    private ListView LST01;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);

        // Leaving without a tap connects nothing.
        setResult(Activity.RESULT_CANCELED);

        LST01 = (ListView) findViewById(R.id.device_list);
        LST01.setOnItemClickListener(this);

        // Each row is the name, a line break and the 17-char address.
        ArrayAdapter<String> adp = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
            adp.add(device.getName() + "\n" + device.getAddress());
        }
        LST01.setAdapter(adp);
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View v, int pos, long id) {
        String str = (String) adapter.getItemAtPosition(pos);
        String address = str.substring(str.length() - 17);

        Intent intent = new Intent();
        intent.putExtra(EXTRA_DEVICE_ADDRESS, address);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
