/*
 * Recycles Poolable objects in up to four lock-free stacks, called stripes, each a linked list
 * held in an AtomicReference and picked by thread id. acquire claims a stripe by swapping in a
 * sentinel object, pops the head and writes the rest back; release pushes with compareAndSet and
 * gives up when the stripe is claimed or full; trim and clear shorten stripes under the same
 * claim. Each pooled object carries its own next link and the size of the chain from it down, so a
 * stripe's size is read from its head.
 */
package com.vivo.analytics.core.utils;

import android.content.ComponentCallbacks2;

import java.util.concurrent.atomic.AtomicReference;

public final class ObjectPool<T extends ObjectPool.Poolable<T>> {
  public static final boolean DEBUG_ENABLED = false;
  public static final String TAG = "Pool";
  public static final int MODE_SHARED = 0;
  public static final int MODE_THREAD_LOCAL = 1;
  public static final boolean SYNC_ENABLED = true;

  public final AtomicReference<T>[] stripes;
  public final int stripeCount;

  /**
   * Never handed out; finding it in a stripe means another thread holds that stripe.
   */
  public final T sentinel;

  public final int mode;
  public final int maxSize;
  public final Factory<T> factory;
  public final String name;

  @SuppressWarnings("unchecked")
  public ObjectPool(int initialSize, String name, Factory<T> factory) {
    this(MODE_SHARED, initialSize, name, factory);
  }

  @SuppressWarnings("unchecked")
  public ObjectPool(int mode, int initialSize, String name, Factory<T> factory) {
    this.mode = mode;
    this.maxSize = initialSize;
    this.name = name;
    this.factory = factory;
    this.sentinel = factory != null ? factory.create() : null;

    // A power of two so getStripe can mask the thread id: 1 CPU gives 1, 2 CPUs give
    // highestOneBit(3) = 2, 4 CPUs give highestOneBit(7) = 4, and more stay at 4.
    this.stripeCount = Math.min(Integer.highestOneBit(
            (Runtime.getRuntime().availableProcessors() * 2 - 1)), 4);
    this.stripes = new AtomicReference[stripeCount];
    for (int i = 0; i < stripeCount; i++) {
      this.stripes[i] = new AtomicReference<>(null);
    }
  }

  private AtomicReference<T> getStripe(long ownerThreadId) {
    long id = ownerThreadId > 0 ? ownerThreadId : Thread.currentThread().getId();
    int index = (int) (id & (stripeCount - 1));
    return stripes[index];
  }

  /**
   * Drops objects from the top until the head's chainSize is at most keepCount: a chain of 5 with
   * keepCount 2 loses three, leaving a head of chainSize 2. A stripe already claimed by another
   * thread is left as it is.
   */
  private void trimStripes(int keepCount) {
    for (int i = 0; i < stripeCount; i++) {
      T head = stripes[i].getAndSet(sentinel);
      if (head != null && head != sentinel) {
        int count = head.chainSize;
        T current = head.next;
        // Detach objects from the front until the remaining chain fits.
        while (count > keepCount) {
          current = head.next;
          head.next = null;
          head.chainSize = 0;
          head.ownerThreadId = 0L;
          head.inPool = false;
          head = current;
          count = current != null ? current.chainSize : 0;
        }
        stripes[i].set(head);
      } else if (head == null) {
        stripes[i].set(null);
      }
    }
  }

  public void clear() {
    trimStripes(0);
  }

  public void trim(int level) {
    if (level >= ComponentCallbacks2.TRIM_MEMORY_MODERATE) {
      clear();
    } else if (level >= ComponentCallbacks2.TRIM_MEMORY_BACKGROUND) {
      // Background-level pressure keeps half per stripe, e.g. maxSize 10 keeps 5.
      trimStripes(maxSize / 2);
    }
  }

  public final void release(final T object) {
    if (object == null || object.inPool) {
      return;
    }

    long ownerThreadId = 0;
    if (SYNC_ENABLED && mode == MODE_THREAD_LOCAL){
      ownerThreadId = object.ownerThreadId;
    }

    final AtomicReference<T> stripe = getStripe(ownerThreadId);
    final T head = stripe.get();
    // Another thread holds the stripe; the object is dropped rather than waiting.
    if (head == sentinel) {
      return;
    }

    final int currentSize = (head != null) ? head.chainSize : 0;
    if (currentSize >= maxSize) {
      return;
    }

    object.reset();
    object.ownerThreadId = 0;

    object.next = head;
    object.chainSize = currentSize + 1;
    object.inPool = true;

    // If the head changed since it was read, the push is abandoned and the object is not pooled.
    if (!stripe.compareAndSet(head, object)) {
      object.next = null;
    }
  }

  public final int getPooledCount() {
    final T head = getStripe(0).get();
    return (head != null) ? head.chainSize : 0;
  }

  public final T acquire() {
    long ownerThreadId = 0;
    if (SYNC_ENABLED && mode == MODE_THREAD_LOCAL){
      ownerThreadId = Thread.currentThread().getId();
    }

    final AtomicReference<T> stripe = getStripe(ownerThreadId);
    // Claims the stripe; a concurrent acquire then creates a new object instead of waiting, and
    // the set below ends the claim.
    final T object = stripe.getAndSet(sentinel);
    if (object == sentinel) {
      return (factory != null) ? factory.create() : null;
    }

    if (object == null) {
      stripe.set(null);
      return (factory != null) ? factory.create() : null;
    }

    stripe.set(object.next);

    object.next = null;
    object.chainSize = 0;

    if (SYNC_ENABLED ) {
      object.ownerThreadId =
          (mode == MODE_THREAD_LOCAL) ? Thread.currentThread().getId() : 0;
    }

    object.inPool = false;
    return object;
  }

  public interface Factory<T> {
    T create();
  }

  public static abstract class Poolable<T> {

    public T next = null;

    public int chainSize = 0;

    public long ownerThreadId = Thread.currentThread().getId();

    public boolean inPool = false;

    public abstract void reset();
  }
}
