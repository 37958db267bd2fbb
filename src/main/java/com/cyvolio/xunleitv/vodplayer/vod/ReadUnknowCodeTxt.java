/*
 * Reads the first bytes of a text file and guesses whether they are UTF-8 by checking lead and
 * continuation byte patterns.
 */
package com.cyvolio.xunleitv.vodplayer.vod;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ReadUnknowCodeTxt {

	public byte[] readTxtFile(String strFilePath) {
		// Fixed 104 bytes; on a short file or read error the rest stays zero and is still
		// returned.
		byte[] buf = new byte[104];
		FileInputStream fin = null;
		try {
			//打开文件
			fin = new FileInputStream(strFilePath);
			DataInputStream dataIn = new DataInputStream(fin);
			dataIn.read(buf);
			dataIn.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if(fin != null)
					fin.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return buf;
	}


	public boolean isUTF8(byte[] inByteArr) {
		boolean isUtf8 = true;

		// Leaves room for the lookahead reads; arrays shorter than five bytes skip the loop and
		// count as UTF-8.
		int len = inByteArr.length - 4;
		int temp = 0;
		// 字节为有符号数，右移后高位补1，故与0xFF比较
		for (int i = 0; i < len; i++) {
			// Sign extension makes a shifted high-bit byte read 0xFF, and a continuation byte read
			// 0xFE after a shift of six. Example: E4 B8 AD passes the three-byte check.
			temp = (inByteArr[i] >> 7) & 0xFF;
			if (temp != 0) {
				temp = (inByteArr[i] >> 4) & 0xFF;
				if (temp == 0xFF) {
					i++;
					temp = (inByteArr[i] >> 6) & 0xFF;
					if (temp == 0xFE) {
						i++;
						temp = (inByteArr[i] >> 6) & 0xFF;
						if (temp == 0xFE) {
							i++;
							temp = (inByteArr[i] >> 6) & 0xFF;
							if (temp == 0xFE) {
								continue;
							}
						}
					}
				}
				temp = (inByteArr[i] >> 5) & 0xFF;
				if (temp == 0xFF) {
					i++;
					temp = (inByteArr[i] >> 6) & 0xFF;
					if (temp == 0xFE) {
						i++;
						temp = (inByteArr[i] >> 6) & 0xFF;
						if (temp == 0xFE) {
							continue;
						}
					}
				}
				temp = (inByteArr[i] >> 6) & 0xFF;
				if (temp == 0xFF) {
					i++;
					temp = (inByteArr[i] >> 6) & 0xFF;
					if (temp == 0xFE) {
						continue;
					}
				}
				isUtf8 = false;
				System.out.println("gbk:  i="+i);
				return isUtf8;
			}
		}

		return isUtf8;
	}
}
