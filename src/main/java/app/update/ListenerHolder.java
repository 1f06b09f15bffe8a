package app.update;

import androidx.fragment.app.F_2;

import com.zenrelin.original.MainActivity;

import java.util.concurrent.CopyOnWriteArrayList;

public final class ListenerHolder {
    public boolean active;
    public final CopyOnWriteArrayList listeners;
    public int kind;
    public Object owner;
    public a3.g observer;

    public ListenerHolder(boolean active) {
        this.active = active;
        this.listeners = new CopyOnWriteArrayList();
    }

    public ListenerHolder(MainActivity mainActivity) {
        this(true);
        this.kind = 0;
        this.owner = mainActivity;
    }

    public ListenerHolder(F_2 fragment) {
        this(false);
        this.kind = 1;
        this.owner = fragment;
    }
}
