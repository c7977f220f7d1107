/*
 * Stand-in for androidx.paging:paging-rxjava2's RxPagedListBuilder, which no registry here serves, on the
 * served paging 2.1.2 and RxJava 2: only the members the app calls. The flowable emits a PagedList over
 * the factory's data source, and a new one each time that data source is invalidated (Room invalidates
 * it after every write). Pages load on the arch IO executor and are handed on on the main thread.
 */
package androidx.paging;

import androidx.arch.core.executor.ArchTaskExecutor;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

public final class RxPagedListBuilder<Key, Value> {
    private final DataSource.Factory<Key, Value> dataSourceFactory;
    private final PagedList.Config config;

    public RxPagedListBuilder(DataSource.Factory<Key, Value> dataSourceFactory, int pageSize) {
        this.dataSourceFactory = dataSourceFactory;
        this.config = new PagedList.Config.Builder().setPageSize(pageSize).build();
    }

    public Flowable<PagedList<Value>> buildFlowable(BackpressureStrategy backpressureStrategy) {
        return Observable.<PagedList<Value>>create(this::emitList).toFlowable(backpressureStrategy);
    }

    // Serialized, so that a list built over a data source that was invalidated meanwhile is dropped
    // and the lists are emitted in the order of their data sources.
    private synchronized void emitList(ObservableEmitter<PagedList<Value>> emitter) {
        if (emitter.isDisposed()) return;
        DataSource<Key, Value> dataSource = dataSourceFactory.create();
        DataSource.InvalidatedCallback onInvalidated = () -> emitList(emitter);
        dataSource.addInvalidatedCallback(onInvalidated);
        emitter.setCancellable(() -> dataSource.removeInvalidatedCallback(onInvalidated));
        PagedList<Value> list = new PagedList.Builder<>(dataSource, config)
                .setFetchExecutor(ArchTaskExecutor.getIOThreadExecutor())
                .setNotifyExecutor(ArchTaskExecutor.getMainThreadExecutor())
                .build();
        if (!dataSource.isInvalid()) emitter.onNext(list);
    }
}
