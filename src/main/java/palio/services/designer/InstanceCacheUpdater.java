/*
 * Keeps an Instance's in-memory caches in step with committed designer transactions. Registered on
 * the designer server context, transactionCommited forwards each notice to the instance's cluster
 * when there is one and then runs performUpdate locally. performUpdate maps the changed, deleted
 * and created object ids to key sets per kind and clears those keys from the element-by-code cache
 * and from the instance. It then drops the privileges-to-roles hierarchy when roles or privileges
 * changed.
 */
package palio.services.designer;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import palio.Instance;
import palio.cluster.Cluster;

import torn.omea.framework.core.ContextListener;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.std.PairPool;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.transaction.TransactionNotice;

public class InstanceCacheUpdater implements ContextListener{
  private final Instance instance;

  public InstanceCacheUpdater(Instance instance){
    this.instance = instance;
  }

  public void contextOpened(){
  }

  public void contextClosed(){
  }

  public void transactionCommited(TransactionNotice notice){
    Cluster c = instance.getCluster();
    // Without a cluster only the local update below runs.
    if (c != null) {
      c.sendDesignerChanges(notice);
    }
    performUpdate(instance,notice);
  }

  /**
   * Uses only the instance and the notice, with no listener state; it updates the code and general
   * caches first, then the roles hierarchy.
   */
  public static void performUpdate(Instance instance,
                                   TransactionNotice notice) {
    updateGeneralAndCodeCaches(instance,notice);
    updatePrivsToRolesHierarchy(instance,notice);
  }

  /**
   * Changed objects trigger only for roles, while created or deleted objects trigger for roles or
   * privs; editing an existing priv leaves the hierarchy in place. The first match clears the
   * whole hierarchy and returns, so it is cleared at most once per notice.
   */
  private static void updatePrivsToRolesHierarchy(Instance instance, TransactionNotice notice) {
    // changes
    {
      Iterator i = notice.getChangedObjects().iterator();
      while (i.hasNext()) {
        OmeaObjectId id = (OmeaObjectId) i.next();
        String poolId = id.getPool().getId();
        if (poolId.equals("roles")) {
          instance.clearPrivsToRolesHierarchy();
          return;
        }
      }
    }

    // created
    {
      Iterator i = notice.getCreatedObjects().iterator();
      while (i.hasNext()) {
        OmeaObjectId id = (OmeaObjectId) i.next();
        String poolId = id.getPool().getId();
        if (poolId.equals("roles") || poolId.equals("privs")) {
          instance.clearPrivsToRolesHierarchy();
          return;
        }
      }
    }

    // deleted
    {
      Iterator i = notice.getDeletedObjects().iterator();
      while (i.hasNext()) {
        OmeaObjectId id = (OmeaObjectId) i.next();
        String poolId = id.getPool().getId();
        if (poolId.equals("roles") || poolId.equals("privs")) {
          instance.clearPrivsToRolesHierarchy();
          return;
        }
      }
    }
  }

  /**
   * Each key set stays null until a key of that kind is found, and a null set skips its clear
   * call. TreeSet removes duplicates, so an id that appears twice is cleared once.
   */
  private static void updateGeneralAndCodeCaches(Instance instance,TransactionNotice notice) {
    Collection change = notice.getChangedObjects();
    Collection del = notice.getDeletedObjects();
        
    // collect keys
    Set nCodes = null;
    Set oCodes = null;
    Set tCodes = null;
    Set pCodes = null;
    Set mCodes = null;
    Set rCodes = null;
    Set prCodes = null;

    {
      // change
      {
        Iterator i = change.iterator();
        while (i.hasNext()) {
          OmeaObjectId id = (OmeaObjectId) i.next();
          String poolId = id.getPool().getId();
          // Changed and deleted ids map the same way: object tags count as objects, media contents
          // as media, and the pair pools contribute one side. A pages privs pair adds its left key
          // to the page set, and a privs roles pair adds its right key to the role set. Ids must
          // be SimplePool.Id, or PairPool.Id with SimplePool.Id sides, or a ClassCastException
          // stops the update.
          if (poolId.equals("types"))
            (tCodes == null ? (tCodes = new TreeSet()) : tCodes).add(((SimplePool.Id) id).getKey());
          else if (poolId.equals("pages"))
            (pCodes == null ? (pCodes = new TreeSet()) : pCodes).add(((SimplePool.Id) id).getKey());
          else if (poolId.equals("pages privs"))
            (pCodes == null ? (pCodes = new TreeSet()) : pCodes).add(((SimplePool.Id) ((PairPool.Id) id).getLeft()).getKey());
          else if (poolId.equals("objects") || poolId.equals("object tags"))
            (oCodes == null ? (oCodes = new TreeSet()) : oCodes).add(((SimplePool.Id) id).getKey());
          else if (poolId.equals("mime types"))
            (nCodes == null ? (nCodes = new TreeSet()) : nCodes).add(((SimplePool.Id) id).getKey());
          else if (poolId.equals("media") || poolId.equals("media contents"))
            (mCodes == null ? (mCodes = new TreeSet()) : mCodes).add(((SimplePool.Id) id).getKey());
          else if (poolId.equals("privs"))
            (prCodes == null ? (prCodes = new TreeSet()) : prCodes).add(((SimplePool.Id) id).getKey());
          else if (poolId.equals("roles"))
            (rCodes == null ? (rCodes = new TreeSet()) : rCodes).add(((SimplePool.Id) id).getKey());
          else if (poolId.equals("privs roles"))
            (rCodes == null ? (rCodes = new TreeSet()) : rCodes).add(((SimplePool.Id) ((PairPool.Id) id).getRight()).getKey());
        }
      }

      // delete
      {
        Iterator i = del.iterator();
        while (i.hasNext()) {
          OmeaObjectId id = (OmeaObjectId) i.next();
          String poolId = id.getPool().getId();
          if (poolId.equals("types"))
            (tCodes == null ? (tCodes = new TreeSet()) : tCodes).add(((SimplePool.Id) id).getKey());
          else if (poolId.equals("pages"))
            (pCodes == null ? (pCodes = new TreeSet()) : pCodes).add(((SimplePool.Id) id).getKey());
          else if (poolId.equals("pages privs"))
            (pCodes == null ? (pCodes = new TreeSet()) : pCodes).add(((SimplePool.Id) ((PairPool.Id) id).getLeft()).getKey());
          else if (poolId.equals("objects") || poolId.equals("object tags"))
            (oCodes == null ? (oCodes = new TreeSet()) : oCodes).add(((SimplePool.Id) id).getKey());
          else if (poolId.equals("mime types"))
            (nCodes == null ? (nCodes = new TreeSet()) : nCodes).add(((SimplePool.Id) id).getKey());
          else if (poolId.equals("media") || poolId.equals("media contents"))
            (mCodes == null ? (mCodes = new TreeSet()) : mCodes).add(((SimplePool.Id) id).getKey());
          else if (poolId.equals("privs"))
            (prCodes == null ? (prCodes = new TreeSet()) : prCodes).add(((SimplePool.Id) id).getKey());
          else if (poolId.equals("roles"))
            (rCodes == null ? (rCodes = new TreeSet()) : rCodes).add(((SimplePool.Id) id).getKey());
          else if (poolId.equals("privs roles"))
            (rCodes == null ? (rCodes = new TreeSet()) : rCodes).add(((SimplePool.Id) ((PairPool.Id) id).getRight()).getKey());
        }
      }

      // created
      {
        // Only the two pair pools count among created ids; a newly created page or object adds
        // nothing to any set.
        Iterator i = notice.getCreatedObjects().iterator();
        while (i.hasNext()) {
          OmeaObjectId id = (OmeaObjectId) i.next();
          String poolId = id.getPool().getId();
          if (poolId.equals("pages privs"))
            (pCodes == null ? (pCodes = new TreeSet()) : pCodes).add(((SimplePool.Id) ((PairPool.Id) id).getLeft()).getKey());
          else if (poolId.equals("privs roles"))
            (rCodes == null ? (rCodes = new TreeSet()) : rCodes).add(((SimplePool.Id) ((PairPool.Id) id).getRight()).getKey());
        }
      }
    }

    // The set returned by clearUsages replaces oCodes and is what both object clears below use; if
    // it returns null, neither runs.
    if (oCodes != null)
      oCodes = instance.getGroovyEngine().clearUsages(oCodes);
    // Each pool uses the same kind in the code cache and in instance.clear; keep them paired.
    if (oCodes != null)
      instance.getElementByCodeCache().clearCache(Instance.OBJECTS,oCodes);
    // Only objects, types, media and pages have entries in the element-by-code cache; mime types,
    // privs and roles are cleared only through instance.clear.
    if (tCodes != null)
      instance.getElementByCodeCache().clearCache(Instance.TYPES,tCodes);
    if (mCodes != null)
      instance.getElementByCodeCache().clearCache(Instance.MEDIA,mCodes);
    if (pCodes != null)
      instance.getElementByCodeCache().clearCache(Instance.PAGES,pCodes);

    // The element-by-code clears above run before these instance clears.
    if (tCodes != null)
      instance.clear(Instance.TYPES, tCodes);

    if (pCodes != null)
      instance.clear(Instance.PAGES,pCodes);

    if (oCodes != null)
      instance.clear(Instance.OBJECTS,oCodes);

    if (mCodes != null)
      instance.clear(Instance.MEDIA,mCodes);

    if (nCodes != null)
      instance.clear(Instance.MIME_TYPES,nCodes);

    if (prCodes != null)
      instance.clear(Instance.PRIVS,prCodes);

    if (rCodes != null)
      instance.clear(Instance.ROLES,rCodes);
  }
}
