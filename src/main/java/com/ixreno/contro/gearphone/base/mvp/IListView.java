/*
 * List screen contract reporting first-load and load-more outcomes: data, failure, or empty.
 */
package com.ixreno.contro.gearphone.base.mvp;

import java.util.List;

/**
 *
 * 泛型为列表的数据
 */

public interface IListView<T> extends IView {

    void loadSuccess(List<T> data);

    void loadFailed(String message);

    void loadEmpty();

    void loadMoreSuccess(List<T> data);

    void loadMoreFailed();

}
