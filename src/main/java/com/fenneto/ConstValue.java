/*
 * Holds the integer result codes and image-type values shared by the printer SDK wrappers. SUCCESS
 * is 0 and every error code is negative, so any result below zero marks a failure. Error codes are
 * grouped into bands by source: communication from -1, parameters from -20, functions from -80,
 * and connection-parameter codes from -100.
 */
package com.fenneto;

/*
* 定义常量及错误码信息
*
*/
public class ConstValue {
    /*
    外部操作函数可调用的数据常量定义
     */
    //RUTURUN SUCCESS
    public static int SUCCESS = 0;
    //PORT ERROR
    public static int COMMU_ERR_OPEN_PORT = -1;			//打开端口失败
    /**
     * Communication codes run without gaps from -1 down to -8.
     */
    public static int COMMU_ERR_WRITE_PORT = -2;		//发送数据失败
    public static int COMMU_ERR_READ_PORT = -3;			//读取数据失败
    public static int COMMU_ERR_TIME_OUT = -4;			//超时
    public static int COMMU_ERR_CLOSE_PORT = -5;		//关闭端口失败
    public static int COMMU_ERR_PORT_NOT_SUPPORT = -6;	//端口不支持
    public static int COMMU_ERR_PORT_REATCH_MAXNUM = -7;//连接数超过可连接最大数
    public static int COMMU_ERR_NO_ONE_DEVICE = -8;		//没有传入任何设备

    //PARAM ERROR
    public static int PARA_ERR_FORMAT = -20;
    /**
     * Parameter codes run without gaps from -20 down to -53, one value for each text, barcode or
     * general setting that can be rejected.
     */
    public static int PARA_ERR_ITEM_ILLEGAL = -21;
    public static int PARA_ERR_FILE_NOT_EXIST = -22;
    public static int PARA_ERR_TEXT_BOLD = -23;
    public static int PARA_ERR_TEXT_ALIGNMENT = -24;
    public static int PARA_ERR_TEXT_HORMAGNIFY = -25;
    public static int PARA_ERR_TEXT_VERMAGNIFY = -26;
    public static int PARA_ERR_TEXT_UNDERLINE = -27;
    public static int PARA_ERR_TEXT_ITALICS = -28;
    public static int PARA_ERR_TEXT_FONT = -29;
    public static int PARA_ERR_BAR_TYPE = -30;
    public static int PARA_ERR_BAR_DATA = -31;
    public static int PARA_ERR_BAR_DATALEN = -32;
    public static int PARA_ERR_BAR_BASICWIDTH = -33;
    public static int PARA_ERR_BAR_HEIGHT = -34;
    public static int PARA_ERR_BAR_HRIPOS = -35;
    public static int PARA_ERR_BAR_HRIFONT = -36;
    public static int PARA_ERR_BAR_X = -37;
    public static int PARA_ERR_BAR_Y = -38;
    public static int PARA_ERR_BAR_ERRORCORRECT = -39;
    public static int PARA_ERR_BAR_ROWS = -40;
    public static int PARA_ERR_BAR_COLS = -41;
    public static int PARA_ERR_BAR_SCALEH = -42;
    public static int PARA_ERR_BAR_SCALEV = -43;
    public static int PARA_ERR_BAR_SYMBOLTYPE = -44;
    public static int PARA_ERR_BAR_LANGUAGEMODE = -45;
    public static int PARA_ERR_BAR_GS1TYPE = -46;
    public static int PARA_ERR_BAR_BASICHEIGHT = -47;
    public static int PARA_ERR_BAR_SEGMENTNUM = -48;
    public static int PARA_ERR_BAR_SEPHEIGHT = -49;
    public static int PARA_ERR_BAR_HRITYPE = -50;
    public static int PARA_ERR_BAR_AI = -51;
    public static int PARA_ERR_ARRAY_TOO_SMALL = -52;
    public static int PARA_ERR_PROPERTY_NAME = -53;

    //FUNC ERROR
    public static int ERR_LOAD_RESOURCE_FAIL = -80;
    /**
     * Function-level codes occupy -80 to -87, well below the parameter band, so the two groups
     * never share a value.
     */
    public static int ERR_FUNC_NOT_SUPPORT = -81;
    public static int ERR_INVALID_HANDLE = -82;
    public static int ERR_RELEASE_SOURCE = -83;
    public static int ERR_PORT_ENUM_DEVICE_FAILED = -84;
    public static int ERR_UNSUPPORT_DEVICE = -85;
    public static int ERR_INNER_FAILED = -86;
    public static int ERR_MALLOC_FAILED = -87;


    //打印机连接参数设置错误信息值  PORT PARAM ERROR
    public static int COMMU_ERR_PORT_PARAM_COM_NUM = -100;
    /**
     * Connection-parameter codes give each connection type its own block of ten: serial at -100,
     * USB at -110, network at -120 and Bluetooth at -130.
     */
    public static int COMMU_ERR_PORT_PARAM_COM_BAUDRATE = -101;
    public static int COMMU_ERR_PORT_PARAM_COM_HANDSHAKE = -102;

    //USB API参数设置错误信息值
    public static int COMMU_ERR_PORT_PARAM_USBAPI_NUM = -110;
    public static int COMMU_ERR_PORT_PARAM_USBAPI_NUM_NO_MATCH = -111;

    //NET参数设置错误信息值
    public static int COMMU_ERR_PORT_PARAM_NET_IP = -120;
    public static int COMMU_ERR_PORT_PARAM_NET_PORT = -121;
    //蓝牙参数设置错误信息
    public static int COMMU_ERR_PORT_PARAM__BLUETOOTH_MAC = -130;

    //图片类型 IMAGE TYPE
    public static int IMAGE_TYPE_RAM = 0;  //下载到RAM中的位图
    /**
     * Image types are selectors, not results; IMAGE_TYPE_RAM has the same value 0 as SUCCESS, so
     * these values must not be compared with return codes.
     */
    public static int IMAGE_TYPE_FLASH = 1; //下载到FLASH中的位图
}
