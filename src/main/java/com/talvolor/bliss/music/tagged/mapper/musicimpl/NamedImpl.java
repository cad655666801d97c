/*
 * Holds a name and the storage nodes it was found in, and defines equality and hashing from those
 * two values alone. Names are interned. The node array is kept as passed and exposed through
 * Arrays.asList, a fixed-size list view backed by that array.
 */
package com.talvolor.bliss.music.tagged.mapper.musicimpl;

import com.talvolor.bliss.music.tagged.Tagged;
import com.talvolor.bliss.platform.storage.StorageNode;

import java.util.Arrays;
import java.util.Collection;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public abstract class NamedImpl implements Tagged
{

    private final String name;
    private final StorageNode[] nodes;

    public NamedImpl(final String name, StorageNode... nodes)
    {
        this.name = name != null ? name.intern() : null;
        this.nodes = nodes;
    }
    

    @Override
    public String getName()
    {
        return name;
    }
    @Override
    public Collection<StorageNode> getStorageNodes()
    {
        return Arrays.asList(nodes);
    }
    
    @Override
    public String toString()
    {
        return new ToStringBuilder(this).append(name).append(nodes).toString();
    }
    
    /**
     * Accepts any NamedImpl subclass, so two different kinds of tagged object with the same name
     * and nodes compare equal. EqualsBuilder compares the arrays element by element, in order, and
     * cached state plays no part. Being final, equals and hashCode cannot be overridden by
     * subclasses.
     */
    @Override
    public final boolean equals(Object obj)
    {
        if(!(obj instanceof NamedImpl))
            return false;
        NamedImpl compare = (NamedImpl) obj;
        return new EqualsBuilder().
            append(name, compare.name).
            append(nodes, compare.nodes).
            isEquals();
    }
    @Override
    public final int hashCode()
    {
        return new HashCodeBuilder().append(name).append(nodes).toHashCode();
    }
    
    /**
     * Throws NoSuchElementException when there are no nodes.
     */
    protected StorageNode getSingletonStorageNode()
    {
        return getStorageNodes().iterator().next();
    }

}
