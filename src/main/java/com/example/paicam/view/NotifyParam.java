package com.example.paicam.view;

/** FTP 文件通知（MyHandler arg1 = 99999 的 obj） */
public class NotifyParam {
}
