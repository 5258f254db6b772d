/*
 * Sends a hex-encoded command to a socket peer, reads back a reply of bounded size, and builds the
 * command strings. sendMessage opens a new socket for each try and closes it after the exchange.
 * The first successful try ends the loop, and the last status is returned together with the
 * buffer. The read and write builders set the shared static state that buildArgCommand reads to
 * pick its fields, so the last builder call decides what it emits.
 */
package jp.co.beltelio.mcopy.ixbera;

import app.util.AppLog;
import app.util.BinUtil;
import app.network.transfer.SocketOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import jp.co.beltelio.mcopy.app.DFEProcessResultsType;
import jp.co.beltelio.mcopy.exception.IOTimeoutException;

public class TCPHelper {

 public static  TCPState state = TCPState.WRITE;

 public static final String TAG = AppLog.formatTag("TCPHelper");
  

 

  /**
   * If numberOfTries is zero or less, no try runs and both fields of the result are null. The
   * received buffer stays null unless some try succeeds.
   */
  public static TCPResult sendMessage(String data, String socketUrl, int socketPort,  
		  int responseSize, int numberOfTries, int timeout) {
    byte[] received = null;
    DFEProcessResultsType result = null;
    for (int i = 0; i < numberOfTries; i++) {
      OutputStream socketOut = null;
      InputStream socketIn = null;
      Socket socketSender = null;
    	try {
    		socketSender = new Socket(socketUrl, socketPort); // モバイルデバイスとFlashAir間のSocket通信
    		AppLog.logInfo(TAG, "SOCKET_URL =>" + socketUrl);
    		AppLog.logInfo(TAG, "SOCKET_PORT =>" + socketPort);
    		socketOut = new SocketOutputStream(socketSender, socketSender.getOutputStream(), timeout); // FlashAir接続のSocket出力
    		socketIn = socketSender.getInputStream(); // FlashAir接続のSocket入力
    	} catch (UnknownHostException e) {
    		AppLog.logError(TAG, "データ不正:接続先が無効");
    		result = DFEProcessResultsType.TCP_ERROR_UNKNOWN_HOST;
    	} catch (IOException e) {
    		AppLog.logError(TAG, "データ不正:I/Oの取得が出来ない");
    		result = DFEProcessResultsType.TCP_ERROR_UNKNOWN;
    	}
      // A try whose connect step failed skips to the next try with its error recorded.
      if ((socketSender != null) && (socketOut != null) && (socketIn != null)) {
        try {
          AppLog.logInfo(TAG, "=====start message send=====");
          AppLog.logInfo(TAG, "writedata => " + data);
          socketOut.write(BinUtil.hexToBytes(data)); // FlashAirにデータ送信
          
          AppLog.logInfo(TAG, "=====end message send=====");
          // Read timeout for the reply. When it expires, a SocketTimeoutException is thrown and
          // reported as a read timeout.
          socketSender.setSoTimeout(timeout); // ソケット・タイムアウトの設定
          AppLog.logInfo(TAG, "=====start message reception=====");
          
          // Reading stops at end of stream or at 384 bytes. With responseSize 10 and a peer that
          // sends 4 bytes then closes, the call still succeeds with 6 trailing zero bytes. With
          // responseSize 500, at most 384 bytes are filled.
          byte[] buffer = new byte[responseSize];
            for (int j = 0; j < buffer.length; j++)
            {
              int read = socketIn.read(); // FlashAirから受信
              if (read == -1) {
                break;
              }
              buffer[j] = ((byte)read);
              if (j + 1 == 384) { // 最大384バイトまで受信
                break;
              }
            }
            AppLog.logInfo(TAG,"read message =>" + BinUtil.bytesToHex(buffer));
          AppLog.logInfo(TAG, "=====end message reception=====");
          result = DFEProcessResultsType.TCP_STATUS_SUCCESS;
          received = buffer;
          break;
        } catch (UnknownHostException e) {
          AppLog.logError(TAG, "別ホストへ接続しようとしている" + e);
          result = DFEProcessResultsType.TCP_ERROR_UNKNOWN_HOST;
        } catch (SocketTimeoutException e) {
          AppLog.logError(TAG, "読み込みタイムアウト" + e);
          result = DFEProcessResultsType.TCP_ERROR_READ_TIMEOUT;
        } catch (IOTimeoutException e) {
          AppLog.logError(TAG, "書き込みタイムアウト" + e);
          result = DFEProcessResultsType.TCP_ERROR_WRITE_TIMEOUT;
        } catch (SocketException e) {
          AppLog.logError(TAG, "SocketException: " + e);
          result = DFEProcessResultsType.TCP_ERROR_OPEN_SOCKET;
        } catch (IOException e) {
          AppLog.logError(TAG, "IOException: " + e);
          result = DFEProcessResultsType.TCP_ERROR_UNKNOWN;
        } finally {
          // Runs on success too, so the socket is closed before the break leaves the loop.
          closeQuietly(socketSender, socketIn, socketOut);
        }
      }
    }
    return new TCPResult(result, received);
  }

  /**
   * Closes the output, then the input, then the socket. Null arguments are skipped, and a failing
   * close is logged without stopping the remaining ones.
   */
  public static void closeQuietly(Socket sock, InputStream in, OutputStream out)
  {
    if (out != null) {
      try {
        out.close();
      } catch (IOException e) {
        AppLog.logError(TAG, "IOException" + e);
      }
    }
    if (in != null) {
      try {
        in.close();
      } catch (IOException e) {
        AppLog.logError(TAG, "IOException" + e);
      }
    }
    if (sock != null) {
      try {
        sock.close();
      } catch (IOException e) {
        AppLog.logError(TAG, "IOException" + e);
      }
    }
  }
  


  /**
   * Sets the state to READ before building, so buildArgCommand emits the read fields. The result
   * differs from the write command only in its first value, 48 instead of 49.
   */
  public static String buildReadCommand() {
    if (state != TCPState.READ) {
      state = TCPState.READ;
    }
    return toByteSwappedHex(48) + toByteSwappedHex(1) + buildArgCommand();
  }
  
  public static String buildWriteCommand() {
    if (state != TCPState.WRITE) {
      state = TCPState.WRITE;
    }
    return toByteSwappedHex(49) + toByteSwappedHex(1) + buildArgCommand();
  }

  /**
   * Joins the address, address type, command, command type, channel and subcode bit strings, then
   * packs them as four byte-swapped hex bytes. The command type field is present only for WRITE
   * and is empty for READ.
   */
  public static String buildArgCommand()
  {
    String addr = BinUtil.toPaddedBinary(1, "1"); // アドレス
    String addressType = BinUtil.toPaddedBinary(1, "3"); // 各アドレス種族
    String command = state == TCPState.WRITE ? BinUtil.toPaddedBinary(0, "1") : state == TCPState.READ ? BinUtil.toPaddedBinary(0, "2") : null; // 命令
    String cmd = state == TCPState.WRITE ? BinUtil.toPaddedBinary(0, "1") : ""; // 命令種族
    String chan = BinUtil.toPaddedBinary(BinUtil.parseHexInt("1000"), "17"); // チャンネル
    String subcode = BinUtil.toPaddedBinary(511, "9"); // サブコード
    String argCommand = addr + addressType + command+ cmd + chan + subcode; // パラメータ命令
    AppLog.logInfo(TAG,"ARGCommand => "+argCommand);
    return encodeHexWords(argCommand);
  }
  
  /**
   * Reverses the order of the first four two-character pairs; for example, "00000030" becomes
   * "30000000". The input needs at least eight characters, and anything after them is dropped.
   */
  public static String swapBytePairs(String in)
  {
    String byte0 = in.substring(0, 2);
    String byte1 = in.substring(2, 4);
    String byte2 = in.substring(4, 6);
    String byte3 = in.substring(6, 8);
    
    return byte3.concat(byte2).concat(byte1).concat(byte0);
  }


  /**
   * Splits the first 32 characters into four eight-character binary groups and converts each to
   * two hex characters. The groups are joined last group first.
   */
  public static String encodeHexWords(String in)
  {
    String word0 = in.substring(0, 8);
    String word1 = in.substring(8, 16);
    String word2 = in.substring(16, 24);
    String word3 = in.substring(24, 32);
    
    word0 = BinUtil.toPaddedHex(BinUtil.parseBinaryString(word0), 2);
    word1 = BinUtil.toPaddedHex(BinUtil.parseBinaryString(word1), 2);
    word2 = BinUtil.toPaddedHex(BinUtil.parseBinaryString(word2), 2);
    word3 = BinUtil.toPaddedHex(BinUtil.parseBinaryString(word3), 2);
    
    return word3.concat(word2).concat(word1).concat(word0);
  }


  public static String toByteSwappedHex(int in)
  {
    String out = "";
    
    out = BinUtil.toPaddedHex(in, 8);
    out = swapBytePairs(out);
    
    return out;
  }
  
  public static enum TCPState
  {
 
	WRITE,
    READ;
  }


  /**
   * Holds the status of the last try and the reply buffer from a successful one.
   */
  public static class TCPResult
  {
    public final DFEProcessResultsType type;
    public final byte[] data;
    
    public TCPResult(DFEProcessResultsType type, byte[] data)
    {
      this.type = type;
      this.data = data;
    }
  }
}
