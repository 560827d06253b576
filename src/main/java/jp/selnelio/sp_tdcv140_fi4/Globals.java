/*
 * Holds the program-wide settings and readings in the Application object, which screens reach by
 * casting getApplication(), so every activity shares one instance. onCreate loads default values.
 * SetSendSettingData encodes the settings into SDataWork as text characters, two per byte.
 * GetSendSettingData decodes the same layout back into the fields. SettingFileRead loads the CSV
 * layout written by FileSaveActivity.DataWrite, and the four helpers at the end do the character
 * encoding in both directions.
 */
package jp.selnelio.sp_tdcv140_fi4;

import android.app.Application;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * アプリケーション全体でデータ共有も行う。
 */
public class Globals extends Application {

    public BluetoothService BluetoothService = null;

    public short VrSel;
    public short VrSel_rpm;
    public short VrSel_load;
    public short dmy02;
    /**
     * Indexed [0..19][0..11]. SetSendSettingData walks the first index outermost, while the CSV
     * file holds one line per second index.
     */
    public int[][] IgnAngl = new int[20][12];
    public int IGcoilOnTime;
    public int PickupBaseAdj;
    public int RevLimit;
    public int[][] InjTime = new int[20][12];
    public int StartInjectorON;
    public int ColdStartInjTime;
    public short ColdStartTempMax;
    public short ColdStartTempMin;
    public short AtmSensorAdj;
    public int[] BaseInjTime = new int[6];
    public short PumpMin;
    public short PumpMax;
    public short StrokeValue;
    public short TachoPuls;
    public int[] RpmRange = new int[20];
    public int[] LoadRange = new int[12];
    /**
     * FileName, Date and Time travel two characters per byte; in this class only
     * GetSendSettingData fills them.
     */
    public byte[] FileName = new byte[32];
    public byte[] Date = new byte[10];
    public byte[] Time = new byte[5];

    /**
     * Exchange buffer of 2560 bytes. SetSendSettingData fills all of it, and GetSendSettingData
     * reads the same layout back, except the trailing reserve.
     */
    public byte[] SDataWork=new byte[512*5];

    public int Vol;
    public int Vac;
    public int Vlt;
    public int Rpm;
    public int Kak;
    public int InjectTime;
    public int AtmValue;
    public int PumpOnDuty;
    public int TempAdj;
    public int TempValue;
    public short OnbeetVol;

    /**
     * アプリケーション起動時に初期化を行う
     */
    @Override
    public void onCreate() {
        super.onCreate();

        //設定初期値
        VrSel = 0;
        VrSel_rpm = 0;
        VrSel_load = 0;

        //点火マップ初期化
        for (int i=0;i<20;i++) {
            for (int j=0;j<12;j++) {
                IgnAngl[i][j] = 0;
            }
        }

        //電磁コイルONｒ時間
        IGcoilOnTime = 5000;

        //ピックアップ基準値補正値
        PickupBaseAdj = 0;

        //レブリミット
        RevLimit = 10000;

        //噴射時間
        for (int i=0;i<20;i++) {
            for (int j=0;j<12;j++) {
                InjTime[i][j] = 0;
            }
        }
        StartInjectorON = 300;
        ColdStartInjTime = 260;
        ColdStartTempMax = 55;
        ColdStartTempMin = 5;
        AtmSensorAdj = 0;

        BaseInjTime[0] = 100;
        BaseInjTime[1] = 100;
        BaseInjTime[2] = 100;
        BaseInjTime[3] = 100;
        BaseInjTime[4] = 100;
        BaseInjTime[5] = 100;
        PumpMin = 100;
        PumpMax = 100;
        // TachoPuls is not set here and keeps the field default of 0.
        StrokeValue = 50;

        //RPMマップレンジ (20点)
        for (int i=0;i<20;i++) {
            //1000～10500
            RpmRange[i] = 1000 + i*500;
        }
        //Loadマップレンジ (12点)
        LoadRange[0] = 340;
        // Gives 400, 420 and so on up to 600 at index 11, so the first point, 340, sits 60 below
        // the second.
        for (int i=1;i<12;i++) {
            LoadRange[i] = 400 + (i-1)*20;
        }

        //観測値初期化
        Vol=0;
        Vac=0;
        Vlt=0;
        Rpm=0;
        Kak=0;
        InjectTime=0;
        PumpOnDuty=0;
        TempValue=0;
        TempAdj=0;
    }

    /**
     * Encodes every setting into SDataWork from offset 0. Each one-byte value takes 2 characters
     * through ByteToBuf, and each 16-bit value takes 4 through ShortToBuf. The offset ends at
     * exactly 2560, the buffer's size: 8 for the selectors, 960 for each map, 4 for each single
     * value and 350 for the 175 zero reserve words. GetSendSettingData must read in the same order
     * and with the same step sizes.
     */
    public void SetSendSettingData(){
        int TxCount = 0;
        int j;

        //VRセレクタ
        ByteToBuf(SDataWork,TxCount,VrSel);
        TxCount = TxCount + 2;
        ByteToBuf(SDataWork,TxCount,VrSel_rpm);
        TxCount = TxCount + 2;
        ByteToBuf(SDataWork,TxCount,VrSel_load);
        TxCount = TxCount + 2;
        // Padding slot; GetSendSettingData skips it by advancing 4 after VrSel_load.
        ByteToBuf(SDataWork,TxCount,(short) 0);
        TxCount = TxCount + 2;

        //点火マップ表示
        for (int i=0;i<20;i++) {
            for (j=0;j<12;j++) {
                // The angle is sent as 500 minus its value, so 120 goes out as 380;
                // GetSendSettingData subtracts again.
                ShortToBuf(SDataWork,TxCount,(500-IgnAngl[i][j]));
                TxCount = TxCount + 4;
            }
        }

        //電磁コイルONｒ時間
        ShortToBuf(SDataWork,TxCount,IGcoilOnTime);
        TxCount = TxCount + 4;

        //ピックアップ基準値補正値
        if(PickupBaseAdj<0){
            // A negative adjustment is sent as its magnitude plus 100, so -5 goes out as 105.
            // Values of 0 and up (at most 100) are sent as they are. GetSendSettingData undoes this.
            ShortToBuf(SDataWork,TxCount,((PickupBaseAdj*-1)+100));
            TxCount = TxCount + 4;
        }
        else {
            ShortToBuf(SDataWork,TxCount,PickupBaseAdj);
            TxCount = TxCount + 4;
        }

        //リミット
        ShortToBuf(SDataWork,TxCount,RevLimit);
        TxCount = TxCount + 4;

        //噴射時間
        for (int i=0;i<20;i++) {
            for (j=0;j<12;j++) {
                ShortToBuf(SDataWork,TxCount,InjTime[i][j]);
                TxCount = TxCount + 4;
            }
        }

        //スタート時全開噴射ON時間
        ShortToBuf(SDataWork,TxCount,StartInjectorON);
        TxCount = TxCount + 4;

        //コールドスタート増量
        ShortToBuf(SDataWork, TxCount, ColdStartInjTime);
        TxCount = TxCount + 4;
        ByteToBuf(SDataWork, TxCount, ColdStartTempMax);
        TxCount = TxCount + 2;
        ByteToBuf(SDataWork, TxCount, ColdStartTempMin);
        TxCount = TxCount + 2;
        // Padding between ColdStartTempMin and AtmSensorAdj, skipped on read.
        ByteToBuf(SDataWork, TxCount, (short) 0);
        TxCount = TxCount + 2;
        ByteToBuf(SDataWork, TxCount, AtmSensorAdj);
        TxCount = TxCount + 2;

        //噴射ベース時間
        ShortToBuf(SDataWork,TxCount,BaseInjTime[0]);
        TxCount = TxCount + 4;
        ShortToBuf(SDataWork,TxCount,BaseInjTime[1]);
        TxCount = TxCount + 4;
        ShortToBuf(SDataWork,TxCount,BaseInjTime[2]);
        TxCount = TxCount + 4;
        ShortToBuf(SDataWork,TxCount,BaseInjTime[3]);
        TxCount = TxCount + 4;
        ShortToBuf(SDataWork,TxCount,BaseInjTime[4]);
        TxCount = TxCount + 4;
        ShortToBuf(SDataWork,TxCount,BaseInjTime[5]);
        TxCount = TxCount + 4;

        ByteToBuf(SDataWork,TxCount,PumpMin);
        TxCount = TxCount + 2;
        ByteToBuf(SDataWork,TxCount,PumpMax);
        TxCount = TxCount + 2;
        ByteToBuf(SDataWork,TxCount,StrokeValue);
        TxCount = TxCount + 2;
        ByteToBuf(SDataWork,TxCount,TachoPuls);
        TxCount = TxCount + 2;

        //RPMマップレンジ
        for (int i=0;i<20;i++) {
            ShortToBuf(SDataWork,TxCount,RpmRange[i]);
            TxCount = TxCount + 4;
        }

        //Loadマップレンジ
        for (int i=0;i<12;i++) {
            ShortToBuf(SDataWork,TxCount,LoadRange[i]);
            TxCount = TxCount + 4;
        }

        //プロファイル名
        for (int i=0;i<32;i++) {
            ByteToBuf(SDataWork,TxCount,FileName[i]);
            TxCount = TxCount + 2;
        }
        //プロファイル更新日時
        for (int i=0;i<10;i++) {
            ByteToBuf(SDataWork,TxCount,Date[i]);
            TxCount = TxCount + 2;
        }
        for (int i=0;i<5;i++) {
            ByteToBuf(SDataWork,TxCount,Time[i]);
            TxCount = TxCount + 2;
        }
        //予備
        for (int i=0;i<175;i++) {
            ByteToBuf(SDataWork,TxCount,(short)0);
            TxCount = TxCount + 2;
        }
        //1280Byte*2の送信バッファ容量をオーバーしていないためチェックしない。
    }

    /**
     * Decodes SDataWork back into the fields using the offsets of SetSendSettingData. It skips the
     * two padding words and leaves the trailing reserve unread. The buffer must already hold a
     * full encoded block.
     */
    public void GetSendSettingData() {

        int RxCount = 0;
        int j;

        // VRセレクタ
        VrSel = BufToByte(SDataWork,RxCount);
        RxCount = RxCount + 2;
        VrSel_rpm = BufToByte(SDataWork,RxCount);
        RxCount = RxCount + 2;
        VrSel_load = BufToByte(SDataWork,RxCount);
        // The extra 2 skips the zero padding word after VrSel_load.
        RxCount = RxCount + 2 + 2;

        //点火マップ表示
        for (int i=0;i<20;i++) {
            for (j=0;j<12;j++) {
                IgnAngl[i][j] = BufToShort(SDataWork,RxCount);
                RxCount = RxCount + 4;
                // Undoes the 500-minus-angle encoding, so 380 read from the buffer gives back 120.
                IgnAngl[i][j]=500-IgnAngl[i][j];
            }
        }

        //電磁コイルONｒ時間
        IGcoilOnTime = BufToShort(SDataWork,RxCount);
        RxCount = RxCount + 4;

        //ピックアップ基準値補正値
        PickupBaseAdj = BufToShort(SDataWork,RxCount);
        // Exactly 100 stays 100; from 101 up the value turns negative, as 105 becomes -5.
        if (PickupBaseAdj > 100) PickupBaseAdj = 100 - PickupBaseAdj;
        RxCount = RxCount + 4;

        //リミット
        RevLimit = BufToShort(SDataWork,RxCount);
        RxCount = RxCount + 4;

        //噴射時間
        for (int i=0;i<20;i++) {
            for (j=0;j<12;j++) {
                InjTime[i][j] = BufToShort(SDataWork,RxCount);
                RxCount = RxCount + 4;
            }
        }

        //スタート時全開噴射ON時間
        StartInjectorON = BufToShort(SDataWork, RxCount);
        RxCount = RxCount + 4;

        //コールドスタート増量
        ColdStartInjTime = BufToShort(SDataWork, RxCount);
        RxCount = RxCount + 4;
        ColdStartTempMax = BufToByte(SDataWork, RxCount);
        RxCount = RxCount + 2;
        ColdStartTempMin = BufToByte(SDataWork, RxCount);
        // The extra 2 skips the padding word written before AtmSensorAdj.
        RxCount = RxCount + 2 + 2;
        AtmSensorAdj = BufToByte(SDataWork, RxCount);
        RxCount = RxCount + 2;

        //噴射ベース時間
        BaseInjTime[0] = BufToShort(SDataWork,RxCount);
        RxCount = RxCount + 4;
        BaseInjTime[1] = BufToShort(SDataWork,RxCount);
        RxCount = RxCount + 4;
        BaseInjTime[2] = BufToShort(SDataWork,RxCount);
        RxCount = RxCount + 4;
        BaseInjTime[3] = BufToShort(SDataWork,RxCount);
        RxCount = RxCount + 4;
        BaseInjTime[4] = BufToShort(SDataWork,RxCount);
        RxCount = RxCount + 4;
        BaseInjTime[5] = BufToShort(SDataWork,RxCount);
        RxCount = RxCount + 4;

        PumpMin = BufToByte(SDataWork,RxCount);
        RxCount = RxCount + 2;
        PumpMax = BufToByte(SDataWork,RxCount);
        RxCount = RxCount + 2;
        StrokeValue = BufToByte(SDataWork,RxCount);
        RxCount = RxCount + 2;
        TachoPuls = BufToByte(SDataWork,RxCount);
        RxCount = RxCount + 2;

        //RPMマップレンジ
        for (int i=0;i<20;i++) {
            RpmRange[i]=BufToShort(SDataWork,RxCount);
            RxCount = RxCount + 4;
        }
        //Loadマップレンジ
        for (int i=0;i<12;i++) {
            LoadRange[i]=BufToShort(SDataWork,RxCount);
            RxCount = RxCount + 4;
        }

        //プロファイル名
        for (int i=0;i<32;i++) {
            // The cast to byte keeps the low 8 bits of the decoded 0–255 value.
            FileName[i] = (byte)BufToByte(SDataWork,RxCount);
            RxCount = RxCount + 2;
        }
        //プロファイル更新日時
        for (int i=0;i<10;i++) {
            Date[i] = (byte)BufToByte(SDataWork,RxCount);
            RxCount = RxCount + 2;
        }
        for (int i=0;i<5;i++) {
            Time[i] = (byte)BufToByte(SDataWork,RxCount);
            RxCount = RxCount + 2;
        }
        //1280Byte*2の送信バッファ容量をオーバーしていないためチェックしない。
    }

    /**
     * ファイル読み込み
     * @param path 読み込むファイルのパス
     */
    public void SettingFileRead(String path){

        // Reads lines in the order DataWrite writes them and assigns fields one by one. A file
        // that ends early or holds a non-number throws an unchecked exception, caught here like an
        // IOException. Fields read before that point keep their new values and later fields are
        // left unchanged.
        try {

            //ファイルの読み込み先と読み込み方式を設定
            FileReader file = new FileReader(path);

            //ファイル読み込み流し込み準備
            BufferedReader in = new BufferedReader(file);
            String buf;

            //各要素の読み込み
            buf = in.readLine();
            IGcoilOnTime = Integer.parseInt(buf);
            buf = in.readLine();
            PickupBaseAdj = Integer.parseInt(buf);
            buf = in.readLine();
            RevLimit = Integer.parseInt(buf);
            buf = in.readLine();
            StartInjectorON = Integer.parseInt(buf);
            buf = in.readLine();
            ColdStartInjTime = Integer.parseInt(buf);
            buf = in.readLine();
            // The (short) cast keeps the low 16 bits of the parsed int.
            ColdStartTempMax = (short)Integer.parseInt(buf);
            buf = in.readLine();
            ColdStartTempMin = (short)Integer.parseInt(buf);

            // Reads the eighth line, which DataWrite always writes as 0, and drops it.
            buf = in.readLine();

            buf = in.readLine();
            AtmSensorAdj = (short)Integer.parseInt(buf);
            buf = in.readLine();
            PumpMin = (short)Integer.parseInt(buf);
            buf = in.readLine();
            PumpMax = (short)Integer.parseInt(buf);
            buf = in.readLine();
            StrokeValue = (short)Integer.parseInt(buf);
            buf = in.readLine();
            TachoPuls = (short)Integer.parseInt(buf);
            buf = in.readLine();
            // Values past the twentieth are ignored. A shorter line throws
            // ArrayIndexOutOfBoundsException, which the catch below handles.
            String[] rpmData = buf.split(",");
            for(int i=0;i<20;i++){
                RpmRange[i]=Integer.parseInt(rpmData[i]);
            }
            buf = in.readLine();
            String[] loadData = buf.split(",");
            for(int i=0;i<12;i++){
                LoadRange[i]=Integer.parseInt(loadData[i]);
            }

            for(int y=0;y<12;y++){
                buf = in.readLine();

                String[] angl = buf.split(",");

                for(int x=0;x<20;x++){
                    // Line y fills IgnAngl[0..19][y], matching the row order DataWrite uses.
                    IgnAngl[x][y]=Integer.parseInt(angl[x]);
                }

            }

            buf = in.readLine();
            String[] baseinjtime = buf.split(",");
            for(int j=0;j<6;j++){
                BaseInjTime[j]=Integer.parseInt(baseinjtime[j]);
            }
            for(int y=0;y<12;y++){
                buf = in.readLine();

                String[] angl = buf.split(",");

                for(int x=0;x<20;x++){
                    InjTime[x][y]=Integer.parseInt(angl[x]);
                }

            }

            // Reached only after all 40 lines have parsed.
            in.close();
        } catch (IOException | RuntimeException e){
            e.printStackTrace();
        }

    }

    /**
     * Rebuilds a value from the four characters ShortToBuf wrote: the first pair is the low byte
     * and the second the high byte, each character carrying one nibble as its code minus 48.
     * Example: 5000 is stored as codes 56,56,49,51 and read as 8*16+8 + 1*4096 + 3*256 = 5000.
     * Values from 0 to 32767 read back unchanged.
     */
    public int BufToShort(byte[] p,int cnt){
        return (short)((p[cnt+0]-48)*16) + (short)(p[cnt+1]-48) + (short)((p[cnt+2]-48)*4096) + (short)((p[cnt+3]-48)*256);
    }

    /**
     * Reads two characters, high nibble first: codes 49,51 give 1*16+3 = 19.
     */
    public short BufToByte(byte[] p,int cnt){
        return (short)((p[cnt+0]-48)*16+p[cnt+1]-48);
    }

    /**
     * Puts the low byte (data%256) at cnt and the high byte (data/256) at cnt+2, so 5000 gives 136
     * and then 19.
     */
    public void ShortToBuf(byte[] p,int cnt,int data){
        ByteToBuf(p,cnt,(short)(data%256));
        ByteToBuf(p,cnt+2,(short)(data/256));
    }

    /**
     * Writes the high and low nibble of data as character codes offset by 48, so 0–9 become
     * '0'–'9' and 10–15 the next six codes; 136 gives 56,56. Data from 0 to 255 keeps both
     * characters in that range.
     */
    public void ByteToBuf(byte[] p,int cnt,short data){
        p[cnt] = (byte)((data/16)+48);
        p[cnt+1] = (byte)((data%16)+48);
    }

}
