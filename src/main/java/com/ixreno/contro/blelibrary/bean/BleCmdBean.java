package com.ixreno.contro.blelibrary.bean;

//Ble 发送数据保存的对象
public class BleCmdBean {
    // 序列ID
    public int sequence_id;
    //数据
    public byte[] content;
    //发送的次数
    public int retry;
}
