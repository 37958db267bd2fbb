/*
 * Exercises BindDevice, QuerryDeviceList, QuerryTaskList and QuerryBTSubTaskList against the
 * servers AppHost starts, each through the call helper. call clears the shared reply array, runs
 * the request's execute by reflection, polls until the listener's done has stored a response code,
 * and returns the stored result cast to the caller's type. Failures from the server arrive as HTTP
 * 200 with a nonzero rtn; the second test checks this for an unbound user and for a request signed
 * with the wrong key.
 */
package com.cyvolio.xunleitv.tasklistsync.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cyvolio.xunleitv.AppHost;
import com.cyvolio.xunleitv.http.util.SignUtil;
import com.cyvolio.xunleitv.tasklistsync.datatype.BTSubTaskInfo;
import com.cyvolio.xunleitv.tasklistsync.datatype.TaskInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/** A caller binds a device to a user, lists the user's devices and pages the device's tasks. */
@RunWith(RobolectricTestRunner.class)
public class TaskListSyncTest {
    private static final String PEER = "TVPEER0000000001";
    /**
     * Slot 0 is the response code and slot 1 the result; a non-null slot 0 means the listener has
     * run.
     */
    private final Object[] reply = new Object[2];

    @Before
    public void setUp() {
        AppHost.startServers();
        AppHost.startApp();
    }

    @Test
    public void bindListAndPageTasks() {
        BindDevice.DeviceBindParam bind = new BindDevice.DeviceBindParam();
        bind.mUserId = 7001;
        bind.mDeviceType = "tv";
        bind.mDeviceName = "Living Room";
        bind.mVersion = "1.0";
        bind.mPeerId = PEER;
        bind.mImei = "0001";
        BindDevice.DeviceBindRerult bound = call(new BindDevice(bind, new BindDevice.OnBindDeviceResponseListener() {
            @Override
            public void OnResponse(int requestID, int responseCode, BindDevice.DeviceBindRerult r) {
                done(responseCode, r);
            }
        }));
        // rtn 0 is success; the failure cases below report 1 and 3.
        assertEquals(0, bound.rtn);

        QuerryDeviceList.DeviceListQuerryParam lp = new QuerryDeviceList.DeviceListQuerryParam();
        lp.mUserId = 7001;
        QuerryDeviceList.DeviceListQuerryRerult devices = call(new QuerryDeviceList(lp, new QuerryDeviceList.OnQuerryDeviceListResponseListener() {
            @Override
            public void OnResponse(int requestID, int responseCode, QuerryDeviceList.DeviceListQuerryRerult r) {
                done(responseCode, r);
            }
        }));
        assertEquals(1, devices.deviceInfoList.size());
        assertEquals("Living Room", devices.deviceInfoList.get(0).mDeviceName);
        // The bound device reports three tasks, which the paging below works from.
        assertEquals(3, devices.deviceInfoList.get(0).mTaskCount);

        // Offset 1 and count 5 on a device with 3 tasks skips the first and returns the remaining
        // 2.
        QuerryTaskList.TaskListQuerryRerult page = call(new QuerryTaskList(taskParam(7001, 1, 5), taskListener()));
        assertEquals(0, page.rtn);
        assertEquals(2, page.mTaskInfoList.size());
        TaskInfo bt = page.mTaskInfoList.get(0);
        assertEquals(102, bt.mTaskId);
        assertEquals("bt", bt.mTaskType);
        // 2147483648 is one past Integer.MAX_VALUE, so this only matches if the size is kept as a
        // long.
        assertEquals(2147483648L, page.mTaskInfoList.get(1).mFileSize);

        // subParam binds user 7003 first; offset 2 with count 2 yields a single entry, the file
        // checked below.
        QuerryBTSubTaskList.BTSubTaskListQuerryRerult files = call(new QuerryBTSubTaskList(subParam(102, 2, 2), subListener()));
        assertEquals(0, files.rtn);
        assertEquals(1, files.mBTSubTaskInfoList.size());
        BTSubTaskInfo last = files.mBTSubTaskInfoList.get(0);
        assertEquals("ep03.mkv", last.mFileName);
        assertFalse(last.isSelected);
        // Each sub-task carries the id of its BT parent task.
        assertEquals(102, last.mTaskId);
    }

    @Test
    public void unknownDeviceAndTaskAndBadSignComeBackAsRtn() throws Exception {
        // nothing bound for user 7002: the server knows no such task
        QuerryTaskList.TaskListQuerryRerult none = call(new QuerryTaskList(taskParam(7002, 0, 5), taskListener()));
        // The transport still succeeds; the failure is rtn 1 and no task list at all, not an empty
        // one.
        assertEquals(200, reply[0]);
        assertEquals(1, none.rtn);
        assertNull(none.mTaskInfoList);

        // SignUtil keeps its key in a private static field, and replacing it makes the next
        // request's sign fail on the server.
        Field key = SignUtil.class.getDeclaredField("mKey");
        key.setAccessible(true);
        // Static field, so Field.set takes null as the target object.
        key.set(null, "NOT-THE-KEY");
        try {
            QuerryDeviceList.DeviceListQuerryParam lp = new QuerryDeviceList.DeviceListQuerryParam();
            lp.mUserId = 7001;
            QuerryDeviceList.DeviceListQuerryRerult r = call(new QuerryDeviceList(lp, new QuerryDeviceList.OnQuerryDeviceListResponseListener() {
                @Override
                public void OnResponse(int requestID, int responseCode, QuerryDeviceList.DeviceListQuerryRerult res) {
                    done(responseCode, res);
                }
            }));
            assertEquals(200, reply[0]);
            assertEquals(3, r.rtn);
            assertTrue(r.msg.contains("sign"));
        } finally {
            // Runs even when an assertion fails, so the wrong key is not left set for later
            // requests.
            key.set(null, null);
        }
    }

    /**
     * Builds a task page query on PEER with device type tv and IMEI 0001; offset and count pass
     * through unchanged.
     */
    private QuerryTaskList.TaskListQuerryParam taskParam(int user, int offset, int count) {
        QuerryTaskList.TaskListQuerryParam p = new QuerryTaskList.TaskListQuerryParam();
        p.mUserId = user;
        p.mDeviceType = "tv";
        p.mPeerId = PEER;
        p.mImei = "0001";
        p.mListOffset = offset;
        p.mListCount = count;
        return p;
    }

    private QuerryBTSubTaskList.BTSubTaskListQuerryParam subParam(int taskId, int offset, int count) {
        // Binding goes through call, which overwrites reply, so this helper must run before the
        // outer call and never between a call and reading its result.
        BindDevice.DeviceBindParam bind = new BindDevice.DeviceBindParam();
        bind.mUserId = 7003;
        bind.mPeerId = PEER;
        call(new BindDevice(bind, new BindDevice.OnBindDeviceResponseListener() {
            @Override
            public void OnResponse(int requestID, int responseCode, BindDevice.DeviceBindRerult r) {
                done(responseCode, r);
            }
        }));
        QuerryBTSubTaskList.BTSubTaskListQuerryParam p = new QuerryBTSubTaskList.BTSubTaskListQuerryParam();
        p.mUserId = 7003;
        p.mDeviceType = "tv";
        p.mPeerId = PEER;
        p.mImei = "0001";
        p.mTaskId = taskId;
        p.mListOffset = offset;
        p.mListCount = count;
        return p;
    }

    private QuerryTaskList.OnQuerryTaskListResponseListener taskListener() {
        return new QuerryTaskList.OnQuerryTaskListResponseListener() {
            @Override
            public void OnResponse(int requestID, int responseCode, QuerryTaskList.TaskListQuerryRerult r) {
                done(responseCode, r);
            }
        };
    }

    private QuerryBTSubTaskList.OnQuerryBTSubTaskListResponseListener subListener() {
        return new QuerryBTSubTaskList.OnQuerryBTSubTaskListResponseListener() {
            @Override
            public void OnResponse(int requestID, int responseCode, QuerryBTSubTaskList.BTSubTaskListQuerryRerult r) {
                done(responseCode, r);
            }
        };
    }

    /**
     * Every listener funnels into this one place, which is why call can wait on reply[0] for any
     * request type.
     */
    private void done(int code, Object result) {
        reply[0] = code;
        reply[1] = result;
    }

    /** Runs the request and waits for its listener. */
    @SuppressWarnings("unchecked")
    private <T> T call(Object request) {
        // Cleared so that a code left from the previous call cannot end the wait at once.
        reply[0] = null;
        reply[1] = null;
        try {
            // getMethod finds only a public no-argument execute; a request type without one ends
            // up as IllegalStateException.
            request.getClass().getMethod("execute").invoke(request);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        AppHost.waitUntil("reply", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return reply[0] != null;
            }
        });
        // Unchecked: a result of the wrong type fails with ClassCastException where the caller
        // assigns it.
        return (T) reply[1];
    }
}
