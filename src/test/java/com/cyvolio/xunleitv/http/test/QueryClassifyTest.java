/*
 * Runs one QueryClassify request against the local servers and waits for its listener to deliver a
 * result. It then checks the parsed category tree: two top-level categories with their
 * sub-categories, the separate top and special categories, and which sub-entries the parser left
 * out.
 */
package com.cyvolio.xunleitv.http.test;

import static org.junit.Assert.assertEquals;

import com.cyvolio.xunleitv.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** A caller asks for the category tree and gets it, sub-categories filtered as the code filters. */
@RunWith(RobolectricTestRunner.class)
public class QueryClassifyTest {

    @Test
    public void categoryTreeArrivesWithUnknownTypesDropped() {
        AppHost.startServers();
        AppHost.startApp();
        final AtomicReference<QueryClassify.QueryClassifyResult> got = new AtomicReference<QueryClassify.QueryClassifyResult>();
        // A one-element array lets the anonymous listener hand its code back to the test method.
        final int[] code = {0};
        new QueryClassify(new QueryClassify.QueryClassifyParam(), new QueryClassify.OnQueryClassifyResponseListener() {
            @Override
            public void OnResponse(int requestID, int responseCode, QueryClassify.QueryClassifyResult result) {
                code[0] = responseCode;
                got.set(result);
            }
        }).execute();
        // The code is stored before the result, so once the result is seen the code is ready too.
        AppHost.waitUntil("classify reply", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return got.get() != null;
            }
        });
        QueryClassify.QueryClassifyResult r = got.get();
        assertEquals(200, code[0]);
        assertEquals(0, r.rtn);
        // The top and special categories are kept in their own fields and are not counted in the
        // list.
        assertEquals(2, r.categoryInfoList.size());
        CategoryInfo movies = r.categoryInfoList.get(0);
        assertEquals("Movies", movies.title);
        // "Ranking" (topType ranking) is dropped, "Action" and "Top 10" stay
        assertEquals(2, movies.subCategoryInfoList.size());
        assertEquals("Top 10", movies.subCategoryInfoList.get(1).title);
        // "Widgets" (specialType widget) is dropped
        assertEquals(1, r.categoryInfoList.get(1).subCategoryInfoList.size());
        // The top category keeps its title but ends up with no sub-categories after filtering.
        assertEquals("Recommended", r.topCategoryInfo.title);
        assertEquals(0, r.topCategoryInfo.subCategoryInfoList.size());
        assertEquals("ttpod", r.specialCategoryInfo.subCategoryInfoList.get(0).specialType);
    }
}
