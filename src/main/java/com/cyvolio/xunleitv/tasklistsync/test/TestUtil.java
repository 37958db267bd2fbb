/*
 * Builds fixed sample data for tests: two hand-written JSON texts, one for a task and one for a BT
 * sub-task, a TaskInfo parsed from the task text, and protocol result objects preset to success.
 * getTestInstance relies on getStringForTaskInfo. The remaining methods stand alone and share no
 * state.
 */
package com.cyvolio.xunleitv.tasklistsync.test;

import com.cyvolio.xunleitv.cloudpush.protocol.BindPushDevice;
import com.cyvolio.xunleitv.cloudpush.protocol.QueryPushServer;
import com.cyvolio.xunleitv.tasklistsync.datatype.TaskInfo;
import com.cyvolio.xunleitv.tasklistsync.protocol.BindDevice;
import com.cyvolio.xunleitv.tasklistsync.protocol.QuerryBTSubTaskList;
import com.cyvolio.xunleitv.tasklistsync.protocol.QuerryDeviceList;
import com.cyvolio.xunleitv.tasklistsync.protocol.QuerryTaskList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 测试工具类
 */
public class TestUtil {
  static enum Info_Type {
    INFO_TYPE_URL,
    INFO_TYPE_BT,
    INFO_TYPE_EMULE
  };
  
  /**
   * Parses the text from getStringForTaskInfo into a TaskInfo. On a JSONException the stack trace
   * is printed and null is returned, so callers must handle a null result.
   */
  public static TaskInfo getTestInstance() {
    TaskInfo mTaskInfo = null;
    try {
    	String jsonstr = TestUtil.getStringForTaskInfo();
    	mTaskInfo = TaskInfo.parseJsonTaskInfo(new JSONObject(jsonstr));
    } catch (JSONException e) {
      e.printStackTrace();
    }
    
    return mTaskInfo;
  }
  
  /**
   * Every value is written as a quoted string, including the number and the boolean, for example
   * "size":"123456" and "selected":"false". A parser reading this text must accept strings for
   * those fields.
   */
  public static String getStringForBTSubTaskInfo() {
    StringBuffer str = new StringBuffer();
    str.append("{\n");
    str.append("\"id\":\"").append(0).append("\",\n");
    str.append("\"name\":\"").append("1.mkv").append("\",\n");
    str.append("\"size\":\"").append(123456).append("\",\n");
    str.append("\"selected\":\"").append(false).append("\",\n");
    str.append("\"cid\":\"").append("cid").append("\",\n");
    // This last entry has no trailing comma, which keeps the object valid JSON.
    str.append("\"gcid\":\"").append("gcid").append("\"\n");
    str.append("}");
    return str.toString();
  }
  
  /**
   * Builds a task of type "bt". As with the sub-task text, taskId, size and createTime are written
   * as quoted strings, for example "taskId":"123".
   */
  public static String getStringForTaskInfo() {
    StringBuffer str = new StringBuffer();
    str.append("{\n");
    str.append("\"taskId\":\"").append(123).append("\",\n");
    str.append("\"taskType\":\"").append("bt").append("\",\n");
    str.append("\"name\":\"").append("name.mkv").append("\",\n");
    str.append("\"url\":\"").append("url").append("\",\n");
    str.append("\"size\":\"").append(123456).append("\",\n");
    str.append("\"createTime\":\"").append(12345678).append("\",\n");
    str.append("\"cid\":\"").append("cid").append("\",\n");
    // This line ends with a comma because the btSubTaskInfoList entry follows it.
    str.append("\"gcid\":\"").append("gcid").append("\",\n");
    // The array stays empty.
    str.append("\"btSubTaskInfoList\":");
    str.append("[\n");
    
    
    str.append("]\n");
    
    str.append("}");
    return str.toString();
  }
  
  /**
   * Each result factory below follows the same pattern: it creates an empty result, then sets rtn
   * to 0 and msg to "success". Every other field keeps its default value.
   */
  public static BindDevice.DeviceBindRerult getTestDeviceBindRerult() {
    BindDevice.DeviceBindRerult rs = new BindDevice.DeviceBindRerult();
    rs.rtn = 0;
    rs.msg = "success";
    return rs;
    
  }
  
  public static QuerryDeviceList.DeviceListQuerryRerult getTestDeviceListQuerryRerult() {
    QuerryDeviceList.DeviceListQuerryRerult rs = new QuerryDeviceList.DeviceListQuerryRerult();
    rs.rtn = 0;
    rs.msg = "success";
    return rs;
  }
  
  public static QuerryTaskList.TaskListQuerryRerult getTestTaskListQuerryRerult() {
    QuerryTaskList.TaskListQuerryRerult rs = new QuerryTaskList.TaskListQuerryRerult();
    rs.rtn = 0;
    rs.msg = "success";
    return rs;
  }

  public static QuerryBTSubTaskList.BTSubTaskListQuerryRerult getTestBTSubTaskListQuerryRerult() {
    QuerryBTSubTaskList.BTSubTaskListQuerryRerult rs = new QuerryBTSubTaskList.BTSubTaskListQuerryRerult();
    rs.rtn = 0;
    rs.msg = "success";
    return rs;
  }

  public static BindPushDevice.PushDeviceBindRerult getTestPushDeviceBindRerult() {
    BindPushDevice.PushDeviceBindRerult rs = new BindPushDevice.PushDeviceBindRerult();
    rs.rtn = 0;
    rs.msg = "success";
    return rs;
  }

  public static QueryPushServer.QueryPushServerRerult getTestQueryPushServerRerult() {
    QueryPushServer.QueryPushServerRerult rs = new QueryPushServer.QueryPushServerRerult();
    rs.rtn = 0;
    rs.msg = "success";
    return rs;
  }
}
