/*
 * Hosts the settings screen: the activity swaps in a preference fragment that loads
 * R.xml.settings, attaches listeners to the device and limit preferences, and writes summaries
 * from the stored values. The device toggles and kind lists for the barcode scanner, card device
 * and printer go through isServiceable, which rejects a change until the default Bluetooth adapter
 * exists and is on. A kind list is accepted only when a bonded device name starts with the chosen
 * value. Card device registration clears the stored id, launches CardDeviceRegistAct for a result
 * and reloads the id and licensee number when it returns OK.
 */
package dortatro.smartpos;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.Locale;
import java.util.Set;

import dortatro.util.ViewUtil;

/**
 * 환경 설정
 */
public class SettingsAct extends PreferenceActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Replaces the whole content view with the preference fragment; the activity itself adds
        // no preferences.
        FragmentManager fm = getFragmentManager();
        FragmentTransaction mFragmentTransaction = fm.beginTransaction();
        PrefsFragment mPrefsFragment = new PrefsFragment();
        mFragmentTransaction.replace(android.R.id.content, mPrefsFragment);
        mFragmentTransaction.commit();
    }

    /**
     * prefs fragment
     */
    public static class PrefsFragment extends PreferenceFragment{
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The XML must define every key that initFragment and initListSummary look up, because
            // each findPreference result is cast and used directly.
            addPreferencesFromResource(R.xml.settings);

            // Order matters: initVariables sets mSharedPrefs, which initCardDeviceSet reads from
            // inside initFragment.
            initVariables();
            initFragment();
        }
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Results arrive here because startActivityForResult is called on the fragment; the
            // request code separates the Bluetooth enable prompt from card device registration.
            switch (requestCode) {
                case REQUEST_ENABLE_BT:
                    // Only a toast is shown here. The change that triggered the prompt was already
                    // rejected, so the user has to make it again.
                    if (resultCode == Activity.RESULT_OK) {
                        Toast.makeText(getActivity(), "블루투스가 연결되었습니다.", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity(), "블루투스에 연결할 수 없습니다.", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case REQUEST_CARD_DEVICE_ID_REGIST:
                    // A cancelled registration leaves the checkbox disabled and the summaries
                    // blank, as startCardDeviceIdRegistAct left them. On success the checkbox is
                    // re-enabled but stays unchecked, the id and licensee number are read back
                    // from preferences, and the kind list stays disabled until the box is ticked
                    // again.
                    if(resultCode == Activity.RESULT_OK ){
                        mCardDeviceUse.setEnabled(true);
                        mDispCardDeviceId.setSummary(mSharedPrefs.getString( "card_device_id", "" ));
                        mDispOfficeSn.setSummary(mSharedPrefs.getString( "card_device_licensee_number", "" ));
                    }
            }
        }

        /**
         * Request codes passed to startActivityForResult and matched in onActivityResult; they
         * only need to differ from each other.
         */
        private final int REQUEST_ENABLE_BT = 1;
        private final int REQUEST_CARD_DEVICE_ID_REGIST = 2;

        /**
         * Default shared preferences of the hosting activity, set in initVariables. Used to read
         * the card device id and to write corrected values.
         */
        private SharedPreferences mSharedPrefs;

        /**
         * Preference handles found in initFragment; each kind list follows the enabled state of
         * its use checkbox, and the card controls are also disabled while no card device id is
         * stored.
         */
        private CheckBoxPreference mBarcodeScannerUse;
        private ListPreference mBarcodeScannerKind;
        private CheckBoxPreference mCardDeviceUse;
        private ListPreference mCardDeviceKind;
        private Preference mDispCardDeviceId;
        private Preference mDispOfficeSn;
        private Preference mCardDeviceSetReset;
        private CheckBoxPreference mPrinterDeviceUse;
        private ListPreference mPrinterDeivceKind;

        private void initVariables(){
            mSharedPrefs = PreferenceManager.getDefaultSharedPreferences( getActivity() );
        }
        /**
         * Wires the three device pairs the same way. For each pair it casts the checkbox and kind
         * list, attaches their listeners and enables the list from the checkbox state. The summary
         * is the string resource when the stored value is NONE, and otherwise the raw stored
         * value.
         */
        private void initFragment(){
            mBarcodeScannerUse = (CheckBoxPreference)findPreference( "is_use_barcode_scanner" );
            mBarcodeScannerUse.setOnPreferenceChangeListener( barcodeScannerUseChecked );

            mBarcodeScannerKind = (ListPreference)findPreference( "barcode_scanner_kind" );
            mBarcodeScannerKind.setOnPreferenceChangeListener( barcodeScannerKindChanged );
            mBarcodeScannerKind.setEnabled( mBarcodeScannerUse.isChecked() );
            if( mBarcodeScannerKind.getValue().equals( "NONE" ))
                mBarcodeScannerKind.setSummary( getResources().getString( R.string.barcode_scanner_name_0 ) );
            else
                mBarcodeScannerKind.setSummary( mBarcodeScannerKind.getValue() );

            mCardDeviceUse = (CheckBoxPreference)findPreference( "is_use_card_device" );
            mCardDeviceUse.setOnPreferenceChangeListener( cardDeviceUseChecked );
            mCardDeviceKind = (ListPreference)findPreference( "card_device_kind" );
            mCardDeviceKind.setOnPreferenceChangeListener( cardDeviceKindChanged );
            mCardDeviceKind.setEnabled( mCardDeviceUse.isChecked() );
            if( mCardDeviceKind.getValue().equals( "NONE" ))
                mCardDeviceKind.setSummary( getResources().getString( R.string.card_device_name_0 ) );
            else
                mCardDeviceKind.setSummary( mCardDeviceKind.getValue() );

            mPrinterDeviceUse = (CheckBoxPreference)findPreference( "is_use_printer_device" );
            mPrinterDeviceUse.setOnPreferenceChangeListener( printerDeviceUseChecked );
            mPrinterDeivceKind = (ListPreference)findPreference( "printer_kind" );
            mPrinterDeivceKind.setOnPreferenceChangeListener( printerDeviceKindChanged );
            mPrinterDeivceKind.setEnabled( mPrinterDeviceUse.isChecked() );
            if( mPrinterDeivceKind.getValue().equals( "NONE" ))
                mPrinterDeivceKind.setSummary( getResources().getString( R.string.printer_name_0 ) );
            else
                mPrinterDeivceKind.setSummary( mPrinterDeivceKind.getValue() );

            // The reset entry only opens a confirmation dialog; the reset itself happens in
            // startCardDeviceIdRegistAct.
            mCardDeviceSetReset = findPreference( "card_device_settings_reset" );
            mCardDeviceSetReset.setOnPreferenceClickListener( cardDeviceIdRegistClicked );

            // Must run after the card checkbox and kind list are set up, because it may disable
            // both of them.
            initCardDeviceSet();
            initListSummary();
        }
        /**
         * With no stored card_device_id, both card controls are disabled. This overrides the
         * enabled state just set from the checkbox, so the card device cannot be switched on
         * before registration. Otherwise the id and licensee number are shown as summaries.
         */
        private void initCardDeviceSet(){
            mDispCardDeviceId = findPreference( "disp_card_device_id" );
            mDispOfficeSn = findPreference( "disp_office_sn" );
            String cardDeviceId = mSharedPrefs.getString( "card_device_id", "" );
            if( !TextUtils.isEmpty(cardDeviceId)){
                mDispCardDeviceId.setSummary(cardDeviceId);
                mDispOfficeSn.setSummary(mSharedPrefs.getString( "card_device_licensee_number", "" ));
            }else{
                mCardDeviceUse.setEnabled( false );
                mCardDeviceKind.setEnabled( false );
            }
        }
        /**
         * Every count list and number field shares selectValueChaged, which keeps its summary in
         * step with later edits. The initial summary is the stored value plus a unit suffix: a
         * limit of 50 shows 50건 표시, and a print count of 2 shows 2장 출력.
         */
        private void initListSummary(){
            ListPreference slipSearchLimit = (ListPreference)findPreference( "slip_search_limit" );
            slipSearchLimit.setOnPreferenceChangeListener( selectValueChaged );
            slipSearchLimit.setSummary( slipSearchLimit.getValue() + "건 표시" );

            ListPreference productManageLimit = (ListPreference)findPreference( "product_manage_limit" );
            productManageLimit.setOnPreferenceChangeListener( selectValueChaged );
            productManageLimit.setSummary( productManageLimit.getValue() + "건 표시" );

            ListPreference storehouseManageLimit = (ListPreference)findPreference( "storehouse_manage_limit" );
            storehouseManageLimit.setOnPreferenceChangeListener( selectValueChaged );
            storehouseManageLimit.setSummary( storehouseManageLimit.getValue() + "건 표시" );

            ListPreference customerManageLimit = (ListPreference)findPreference( "customer_manage_limit" );
            customerManageLimit.setOnPreferenceChangeListener( selectValueChaged );
            customerManageLimit.setSummary( customerManageLimit.getValue() + "건 표시" );

            ListPreference saleholdSearchLimit = (ListPreference)findPreference( "salehold_search_limit" );
            saleholdSearchLimit.setOnPreferenceChangeListener( selectValueChaged );
            saleholdSearchLimit.setSummary( saleholdSearchLimit.getValue() + "건 표시" );

            EditTextPreference customerPrintNum = (EditTextPreference)findPreference( "receipt_cutomer_print_number" );
            customerPrintNum.setOnPreferenceChangeListener( selectValueChaged );
            customerPrintNum.setSummary( customerPrintNum.getText() + "장 출력" );

            EditTextPreference franchisePrintNum = (EditTextPreference)findPreference( "receipt_franchise_print_number" );
            franchisePrintNum.setOnPreferenceChangeListener( selectValueChaged );
            franchisePrintNum.setSummary( franchisePrintNum.getText() + "장 출력" );

            EditTextPreference vanPrintNum = (EditTextPreference)findPreference( "receipt_van_print_number" );
            vanPrintNum.setOnPreferenceChangeListener( selectValueChaged );
            vanPrintNum.setSummary( vanPrintNum.getText() + "장 출력" );

            EditTextPreference cashReceiptPrintNum = (EditTextPreference)findPreference( "cash_receipt_print_number" );
            cashReceiptPrintNum.setOnPreferenceChangeListener( selectValueChaged );
            cashReceiptPrintNum.setSummary( cashReceiptPrintNum.getText() + "장 출력" );

            EditTextPreference receiptPrintNum = (EditTextPreference)findPreference( "receipt_print_number" );
            receiptPrintNum.setOnPreferenceChangeListener( selectValueChaged );
            receiptPrintNum.setSummary( receiptPrintNum.getText() + "장 출력" );
            // The barcode length field uses the 자리 suffix and is capped at 32 by
            // selectValueChaged.
            EditTextPreference receiptLimit = (EditTextPreference)findPreference( "receipt_barcode_limit" );
            receiptLimit.setOnPreferenceChangeListener( selectValueChaged );
            receiptLimit.setSummary( receiptLimit.getText() + "자리" );
        }
        /**
         * Returns true only when a Bluetooth adapter exists and is already enabled. With no
         * adapter it shows a toast. With the adapter off it launches the system enable prompt,
         * whose result comes back under REQUEST_ENABLE_BT, and still returns false, so callers
         * reject the current change.
         */
        private boolean isServiceable(){
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if( mBluetoothAdapter == null ){
                Toast.makeText(getActivity(), "블루투스를 지원하지 않습니다.", Toast.LENGTH_LONG).show();
                return false;
            }else{
                if(!mBluetoothAdapter.isEnabled()) {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                    return false;
                }else
                    return true;
            }
        }
        /**
         * Clears the registration before the registration screen opens. The card checkbox is
         * unchecked and disabled, the kind list is disabled, the summaries are blanked and
         * card_device_id is stored as an empty string. Because the id is wiped first,
         * initCardDeviceSet disables the card controls on the next visit unless a new id has been
         * stored.
         */
        private void startCardDeviceIdRegistAct(){
            mCardDeviceUse.setChecked( false );
            mCardDeviceUse.setEnabled( false );
            mCardDeviceKind.setEnabled( false );
            mDispCardDeviceId.setSummary( "" );
            mDispOfficeSn.setSummary( "" );
            SharedPreferences.Editor editor = mSharedPrefs.edit();
            editor.putString( "card_device_id", "" );
            editor.apply();

            Intent intent = new Intent( getActivity(), CardDeviceRegistAct.class );
            startActivityForResult( intent, REQUEST_CARD_DEVICE_ID_REGIST );
        }

        /** BARCODE SCANNER USE CHECKED **/
        private Preference.OnPreferenceChangeListener barcodeScannerUseChecked = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The key check makes the listener ignore any other preference it could be
                // attached to; a mismatch rejects the change.
                if( preference.getKey().equals( "is_use_barcode_scanner" ) ){
                    boolean isCheckd = (boolean)newValue;
                    // Turning the scanner on needs usable Bluetooth; if it is missing, the
                    // checkbox stays off and the kind list is disabled. Turning it off skips the
                    // check, disables the list and is accepted.
                    if( isCheckd && !isServiceable() ) {
                        mBarcodeScannerKind.setEnabled(false);
                        return false;
                    }else {
                        mBarcodeScannerKind.setEnabled(isCheckd);
                        return true;
                    }
                }
                return false;
            }
        };
        /** BARCODE SCANNER KIND CHANGED **/
        private Preference.OnPreferenceChangeListener barcodeScannerKindChanged = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if( preference.getKey().equals( "barcode_scanner_kind" ) ){
                    // The uppercased value is used both for the comparison with
                    // barcode_scanner_val_0 and for the prefix test against bonded device names,
                    // which are uppercased too.
                    String kindVal = newValue.toString().toUpperCase(Locale.getDefault());
                    // Choosing the value of barcode_scanner_val_0 skips every Bluetooth check and
                    // shows barcode_scanner_name_0.
                    if( kindVal.equals( getResources().getString( R.string.barcode_scanner_val_0 ) ))
                        preference.setSummary( getResources().getString( R.string.barcode_scanner_name_0 ) );
                    else{
                        if( !isServiceable() )
                            return false;
                        else{
                            // Only devices that are already bonded are checked; nothing here scans
                            // for or pairs new devices.
                            Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
                            if( pairedDevices.size() > 0 ){
                                boolean isPaired = false;
                                for( BluetoothDevice device : pairedDevices ){
                                    // A device without a name is treated as an empty name instead
                                    // of failing on null.
                                    String deviceBTName = device.getName() == null ? "" : device.getName().toUpperCase(Locale.getDefault());
                                    // Matching is by prefix and ignores case: a kind of ABC
                                    // accepts a bonded device named abc-01, because both sides are
                                    // uppercased.
                                    if( deviceBTName.startsWith(kindVal)) {
                                        isPaired = true;
                                        break;
                                    }
                                }
                                // On a match the summary shows the uppercased kind, while the
                                // value saved is newValue as given, because the listener returns
                                // true.
                                if( isPaired )
                                    preference.setSummary( kindVal );
                                else {
                                    ViewUtil.MessageBox(getActivity(), "블루투스 장치 연결불가!!\n\n선택하신 바코드 스캐너가 블루투스 목록에 없습니다.");
                                    return false;
                                }
                            } else{
                                // An empty bonded list and a list with no match show the same
                                // message and reject the selection.
                                ViewUtil.MessageBox(getActivity(), "블루투스 장치 연결불가!!\n\n선택하신 바코드 스캐너가 블루투스 목록에 없습니다.");
                                return false;
                            }
                        }
                    }
                    return true;
                }
                return false;
            }
        };
        /** CARD DEVICE USE CHECKED **/
        private Preference.OnPreferenceChangeListener cardDeviceUseChecked = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if( preference.getKey().equals( "is_use_card_device" ) ) {
                    boolean isCheckd = (boolean) newValue;
                    // Same flow as the scanner checkbox. Whether a card device id is registered is
                    // not checked here; that gate is the enabled state set in initCardDeviceSet
                    // and onActivityResult.
                    if( isCheckd && !isServiceable() ) {
                        mCardDeviceKind.setEnabled(false);
                        return false;
                    } else {
                        mCardDeviceKind.setEnabled(isCheckd);
                        return true;
                    }
                }
                return false;
            }
        };
        /** CARD DEVICE KIND CHANGED **/
        private Preference.OnPreferenceChangeListener cardDeviceKindChanged = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if( preference.getKey().equals( "card_device_kind" ) ){
                    // Same steps as barcodeScannerKindChanged, compared against card_device_val_0
                    // and reporting a missing card device when no bonded name matches.
                    String kindVal = newValue.toString().toUpperCase(Locale.getDefault());
                    if( kindVal.equals( getResources().getString( R.string.card_device_val_0 ) ))
                        preference.setSummary( getResources().getString( R.string.card_device_name_0 ) );
                    else{
                        if( !isServiceable() )
                            return false;
                        else{
                            Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
                            if( pairedDevices.size() > 0 ){
                                boolean isPaired = false;
                                for( BluetoothDevice device : pairedDevices ){
                                    String deviceBTName = device.getName() == null ? "" : device.getName().toUpperCase(Locale.getDefault());
                                    if( deviceBTName.startsWith(kindVal)) {
                                        isPaired = true;
                                        break;
                                    }
                                }
                                if( isPaired )
                                    preference.setSummary( kindVal );
                                else {
                                    ViewUtil.MessageBox(getActivity(), "블루투스 장치 연결불가!!\n\n선택하신 카드 장치가 블루투스 목록에 없습니다.");
                                    return false;
                                }
                            } else{
                                ViewUtil.MessageBox(getActivity(), "블루투스 장치 연결불가!!\n\n선택하신 카드 장치가 블루투스 목록에 없습니다.");
                                return false;
                            }
                        }
                    }
                    return true;
                }else
                    return false;
            }
        };
        /** PRINTER DEVICE USE CHECKED **/
        private Preference.OnPreferenceChangeListener printerDeviceUseChecked = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if( preference.getKey().equals( "is_use_printer_device" ) ) {
                    boolean isCheckd = (boolean) newValue;
                    // Same flow as the scanner checkbox, gating the printer kind list.
                    if( isCheckd && !isServiceable() ) {
                        mPrinterDeivceKind.setEnabled(false);
                        return false;
                    } else {
                        mPrinterDeivceKind.setEnabled(isCheckd);
                        return true;
                    }
                }
                return false;
            }
        };
        /** PRINTER DEVICE KIND CHANGED **/
        private Preference.OnPreferenceChangeListener printerDeviceKindChanged = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if( preference.getKey().equals( "printer_kind" ) ){
                    // Same steps as barcodeScannerKindChanged, compared against printer_val_0 and
                    // reporting a missing printer when no bonded name matches.
                    String kindVal = newValue.toString().toUpperCase(Locale.getDefault());
                    if( kindVal.equals( getResources().getString( R.string.printer_val_0 ) ))
                        preference.setSummary( getResources().getString( R.string.printer_name_0 ) );
                    else{
                        if( !isServiceable() )
                            return false;
                        else{
                            Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
                            if( pairedDevices.size() > 0 ){
                                boolean isPaired = false;
                                for( BluetoothDevice device : pairedDevices ){
                                    String deviceBTName = device.getName() == null ? "" : device.getName().toUpperCase(Locale.getDefault());
                                    if( deviceBTName.startsWith(kindVal)) {
                                        isPaired = true;
                                        break;
                                    }
                                }
                                if( isPaired )
                                    preference.setSummary( kindVal );
                                else {
                                    ViewUtil.MessageBox(getActivity(), "블루투스 장치 연결불가!!\n\n선택하신 프린터 장치가 블루투스 목록에 없습니다.");
                                    return false;
                                }
                            } else{
                                ViewUtil.MessageBox(getActivity(), "블루투스 장치 연결불가!!\n\n선택하신 프린터 장치가 블루투스 목록에 없습니다.");
                                return false;
                            }
                        }
                    }
                    return true;
                }
                return false;
            }
        };
        /** CARD DEVICE ID REGIST 단말기 번호 등록 **/
        private Preference.OnPreferenceClickListener cardDeviceIdRegistClicked = new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick( Preference preference ) {
                // Asks for confirmation because registering wipes the stored card device id. Only
                // the positive button calls startCardDeviceIdRegistAct; the negative button just
                // closes the dialog.
                AlertDialog.Builder dialog = new AlertDialog.Builder( getActivity() );
                dialog.setTitle( "알림" );
                dialog.setMessage( "단말기 번호를 등록합니다.\n\n현재 입력되어 있다면 '초기화'됩니다.\n경고!!! '초기화' 후에\n이전 정보로 되돌릴 수 없습니다.\n\n등록하시려면 '확인'해주십시오." );
                dialog.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick( DialogInterface dialog, int which ) {
                        startCardDeviceIdRegistAct();
                    }
                });
                dialog.setNegativeButton("취소", null );
                dialog.show();
                // Returning false leaves the click unhandled by this listener, so the preference's
                // default click handling still runs.
                return false;
            }
        };
        /** LIST PREFERENCE 리스트 요약 수정 **/
        private Preference.OnPreferenceChangeListener selectValueChaged = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange( Preference preference, Object newValue ) {
                // Uppercasing leaves digit strings unchanged; for keys not listed below it changes
                // only the summary text.
                String changedValue = newValue.toString().toUpperCase(Locale.getDefault());
                // The editor is applied only on the paths that store a corrected value and return
                // false, so the framework does not save newValue over it.
                SharedPreferences.Editor editor = mSharedPrefs.edit();
                if( preference.getKey().equals( "slip_search_limit" ) || preference.getKey().equals( "product_manage_limit" ) || preference.getKey().equals( "storehouse_manage_limit" )
                        || preference.getKey().equals( "customer_manage_limit" ) || preference.getKey().equals( "salehold_search_limit" ) )
                    preference.setSummary( changedValue + "건 표시" );
                else if( preference.getKey().equals( "receipt_cutomer_print_number" ) || preference.getKey().equals( "receipt_franchise_print_number" )
                        || preference.getKey().equals( "receipt_van_print_number" ) || preference.getKey().equals( "cash_receipt_print_number" )
                        ||preference.getKey().equals( "receipt_print_number" ) ) {
                    // An empty print count is replaced by 0: the editor stores "0", the summary
                    // reads 0장 출력, and returning false keeps the empty string from being saved.
                    if( changedValue.equals("") ){
                        editor.putString( preference.getKey(), "0" );
                        editor.apply();
                        preference.setSummary( "0장 출력" );
                        return false;
                    }else
                        preference.setSummary( changedValue + "장 출력" );
                }else if ( preference.getKey().equals( "receipt_barcode_limit" ) ){
                    if( changedValue.equals("") ){
                        editor.putString( preference.getKey(), "0" );
                        editor.apply();
                        preference.setSummary( "0자리" );
                        return false;
                    }else {
                        // Lengths above 32 are clamped: entering 40 stores "32", shows 32자리 and
                        // returns false, while entering 12 shows 12자리 and is saved as given.
                        if( Integer.valueOf(changedValue) > 32 ){
                            editor.putString( preference.getKey(), "32" );
                            editor.apply();
                            preference.setSummary( "32자리" );
                            return false;
                        }else
                            preference.setSummary( changedValue + "자리" );
                    }
                } else
                    preference.setSummary( changedValue );
                // Returning true lets the framework save newValue on every path that did not store
                // a value of its own.
                return true;
            }
        };
    }
}
