/*
 * Registers the designer-side services on a GenericServer and keeps shared database contexts per
 * Instance for them. Each install_ method binds a service name to a ServicePerInstanceMultiplexer
 * that builds an agent for the requested instance, mostly wrapped in a check of the caller's user
 * class or designer roles. The SQL services instead expose an Omea context through a SecureContext
 * whose canRead and canWrite decide access per pool and per user. getPalioDesignerServer,
 * getPalioDesignerConnectable and getVersionerContext lazily create these contexts and cache them
 * in three static maps, so the services of one instance share them.
 */
package palio.services.designer;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import palio.Instance;
import palio.connectors.SQLConnector;
import palio.services.AbstractServiceProvider;
import palio.services.PalioConnectorContext;
import palio.services.PalioInstanceAgent;
import palio.services.SQLConnectorContext;
import palio.services.ServicePerInstanceMultiplexer;
import palio.services.modules.PalioModulesServiceAgent;
import palio.services.portal.agents.PortalAdminAgent;
import palio.services.portal.agents.PortalFilesAgent;
import palio.services.portal.agents.VersionerAgent;
import palio.services.portal.agents.VersionerDatabase;
import palio.services.users.AdminUser;
import palio.services.users.DesignerUser;
import palio.services.users.PalioUser;

import torn.omea.framework.cache.ConnectableContext;
import torn.omea.framework.core.ContextListener;
import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.net.OmeaServiceAgent;
import torn.omea.framework.server.ServerContext;
import torn.omea.framework.transaction.TransactionNotice;
import torn.omea.framework.utils.SecureContext;
import torn.omea.net.Call;
import torn.omea.net.DedicatedServiceAgent;
import torn.omea.net.GenericServer;
import torn.omea.net.Server;
import torn.omea.net.ServerUtils;
import torn.omea.net.ServiceAgent;
import torn.omea.net.User;

public class DesignerServices {
  /**
   * Cached ConnectableContext per Instance, created on first use by getPalioDesignerConnectable
   * and guarded by synchronizing on this map.
   */
  private static final HashMap designerConnectables = new HashMap();
  /**
   * Designer ServerContext per Instance; each entry carries an InstanceCacheUpdater listener
   * attached when it is created.
   */
  private static final HashMap designerServers = new HashMap();
  /**
   * Versioner ServerContext per Instance; unlike designerServers, no cache listener is attached to
   * these.
   */
  private static final HashMap versionerServers = new HashMap();

  /**
   * Hands target to ServerUtils.checkUserClass with AdminUser; used by the admin-users and
   * admin-export services.
   */
  private static ServiceAgent checkAdmin(ServiceAgent target) {
    return ServerUtils.checkUserClass(AdminUser.class, target);
  }

  /**
   * Same wrapping as checkAdmin but with PalioUser; used only by the palio.instance service.
   */
  private static ServiceAgent checkPalio(ServiceAgent target) {
    return ServerUtils.checkUserClass(PalioUser.class, target);
  }

  /**
   * Wraps target so a call reaches it only when the authorized user is a DesignerUser for which
   * hasAnyRole(roles) is true; each installer passes its own role list.
   */
  private static ServiceAgent checkDesignerRole(ServiceAgent target, final String ... roles /*role+*/) {
    return new DedicatedServiceAgent(target) {
      public void handleCall(Object request, Call call) throws OmeaException{

        // Fail if not authorized properly
        User user = call.getAuthorizedUser();
        // instanceof is false for a null user, so an unauthenticated call is refused here and the
        // cast below cannot fail.
        if(!(user instanceof DesignerUser)
           ||
           !((DesignerUser)user).hasAnyRole(roles) ){
          // The refusal is sent as the call's answer rather than thrown, so handleCall returns
          // normally and target never sees the request.
          call.say(new OmeaException("You have not priviledges !"));
        }
        else{
          super.handleCall(request, call);
        }
      }
    };
  }

  /**
   * Names the user-administration pools; secureDesignerSQLAccess lets AdminUser read and write
   * these and keeps them from DesignerUser except for reading designer-users. A null name throws
   * NullPointerException.
   */
  public static boolean isAdminPool(String name) {
    return name.equals("designer-users")
      || name.equals("designer-roles")
      || name.equals("designer-users-types");
  }

  public static void install_adminUsers(GenericServer server) {
    server.setServiceProvider("palio.admin-users",
                              checkAdmin(new ServicePerInstanceMultiplexer(server) {
      protected ServiceAgent createServiceForInstance(Instance instance, Server server) {
        return new PalioAdminUsersServiceAgent(instance);
      }
    }));
  }

  public static void install_adminExport(GenericServer server) {
    server.setServiceProvider("palio.admin-export",
                              checkAdmin(new ServicePerInstanceMultiplexer(server) {
      protected ServiceAgent createServiceForInstance(Instance instance, Server server) {
        // The export agent works on the same cached designer server context that the SQL service
        // and the cache updater use.
        return new PortalAdminAgent(getPalioDesignerServer(instance),
                                    instance,server,"palio.admin-export",
                                    new File("/opt/jpalio/backup"),instance.getName());
      }
    }));
  }
  
  /**
   * No role wrapper here: access is decided per pool by secureDesignerSQLAccess. provider is kept
   * so that commits touching user or role pools flush its authorization cache for this instance.
   */
  public static void install_designerSQL(GenericServer server,
                                         final AbstractServiceProvider provider) {
    server.setServiceProvider("palio.designer-sql",new ServicePerInstanceMultiplexer(server) {
      protected ServiceAgent createServiceForInstance(final Instance instance, Server server) {
        // The listener goes onto the shared designer server context each time an agent is built
        // for the instance and runs on every committed transaction.
        getPalioDesignerServer(instance).addContextListener(new ContextListener(){
          public void contextOpened(){
          }

          public void contextClosed(){
          }

          // One matching id in any of the three sets is enough; a commit that only creates a row
          // in designer-roles still clears the cache.
          public void transactionCommited(TransactionNotice notice){
            if (shouldClearAuthorizationCache(notice.getChangedObjects()) ||
                shouldClearAuthorizationCache(notice.getCreatedObjects()) ||
                shouldClearAuthorizationCache(notice.getDeletedObjects())) {
              provider.clearAuthorizationCache(instance);
            }
          }

          // Returns true at the first id from designer-users or designer-roles and false for an
          // empty set; designer-users-types does not trigger a flush.
          private boolean shouldClearAuthorizationCache(Set changes) {
            Iterator i = changes.iterator();
            while (i.hasNext()) {
              OmeaObjectId id = (OmeaObjectId) i.next();
              String poolId = id.getPool().getId();
              if (poolId.equals("designer-users") || poolId.equals("designer-roles")) {
                return true;
              }
            }
            return false;
          }
        });

        // The agent works through the per-instance connectable, filtered by the per-pool rules
        // below.
        return new OmeaServiceAgent(secureDesignerSQLAccess(getPalioDesignerConnectable(instance)),
                                    server,"palio.designer-sql");
      }
    });
  }

  private static SecureContext secureDesignerSQLAccess(OmeaContext target) {
    return new SecureContext(target) {
      // AdminUser reads only the admin pools and types. For DesignerUser, patches and
      // designer-users need the designer role, the other admin pools are hidden and every other
      // pool needs designer, designer-readonly or task-manager; a designer-readonly user can read
      // pages but not patches. Any other user, or none, reads nothing.
      public boolean canRead(OmeaPool pool) {
        User user = ServerUtils.getUser();

        String id = pool.getId();

        if (user instanceof AdminUser) {
          return isAdminPool(id) || id.equals("types");
        }

        if (user instanceof DesignerUser) {
          DesignerUser dUser = (DesignerUser) user;
          // designer-users is itself an admin pool, so this test must come before isAdminPool or
          // designers would lose read access to it.
          if(id.equals("patches") || id.equals("designer-users")){
            return dUser.hasRole("designer");
          }
          else if(isAdminPool(id)){
            return false;
          }
          else{
            return dUser.hasAnyRole("designer",
                                    "designer-readonly",
                                    "task-manager");
          }
        }
        return false;
      }

      public boolean canWrite(OmeaPool pool) {
        User user = ServerUtils.getUser();
        String id = pool.getId();

        // Tested before the user type, so no user can write designer-history.
        if(id.equals("designer-history"))
          return false;

        if(user instanceof AdminUser) {
          return isAdminPool(id);
        }
        if(user instanceof DesignerUser) {
          DesignerUser dUser = (DesignerUser) user;
          // Designers never write patches or admin pools; tasks and tasks-groups accept designer
          // or task-manager and all other pools need designer, so a task-manager may write tasks
          // but not pages.
          if(id.equals("patches"))
            return false;
          else if(isAdminPool(id))
            return false;
          else if(id.equals("tasks")
                  ||
                  id.equals("tasks-groups"))
            return dUser.hasAnyRole("designer","task-manager");
          else
            return dUser.hasRole("designer");
        }

        return false;
      }
    };
  }

  public static void install_instance(GenericServer server) {
    server.setServiceProvider("palio.instance",checkPalio(new ServicePerInstanceMultiplexer(server) {
      protected ServiceAgent createServiceForInstance(Instance instance, Server server) {
        return new PalioInstanceAgent(instance);
      }
    }));
  }

  public static void install_designerModules(GenericServer server) {
    server.setServiceProvider("palio.modules",
                              checkDesignerRole(new ServicePerInstanceMultiplexer(server){
      protected ServiceAgent createServiceForInstance(Instance instance, Server server){
        return new PalioModulesServiceAgent(instance);
      }
    }, "designer", "designer-readonly"));
  }

  public static void install_designerCompiler(GenericServer server) {
    server.setServiceProvider("palio.compiler",
                              checkDesignerRole(new ServicePerInstanceMultiplexer(server) {
      protected ServiceAgent createServiceForInstance(Instance instance, Server server) {
        return new PalioCompilerServiceAgent(instance);
      }
    }, "designer", "designer-readonly"));
  }

  public static void install_designerExecutor(GenericServer server) {
    server.setServiceProvider("palio.executor",checkDesignerRole(new ServicePerInstanceMultiplexer(server){
      protected ServiceAgent createServiceForInstance(Instance instance, Server server){
        return new PalioExecutorServiceAgent(instance,server, "palio.executor");
      }
    }, "designer", "designer-readonly"));
  }

  /**
   * Connectors, like patches below, admit only the designer role, while modules, compiler and
   * executor also admit designer-readonly.
   */
  public static void install_designerConnectors(GenericServer server) {
    server.setServiceProvider("palio.connectors",checkDesignerRole(new ServicePerInstanceMultiplexer(server){
      protected ServiceAgent createServiceForInstance(Instance instance, Server server){
        return new PalioConnectorsServiceAgent(instance);
      }
    },"designer"));
  }

  public static void install_designerScheduler(GenericServer server) {
    // The scheduler also admits task-manager, matching the task pools that role may write.
    server.setServiceProvider("palio.scheduler",checkDesignerRole(new ServicePerInstanceMultiplexer(server) {
      protected ServiceAgent createServiceForInstance(Instance instance, Server server) {
        return new SchedulerAgent(instance);
      }
    }, "designer","designer-readonly","task-manager"));
  }

  public static void install_designerPatches(GenericServer server) {
    server.setServiceProvider("palio.patches",checkDesignerRole(new ServicePerInstanceMultiplexer(server) {
      protected ServiceAgent createServiceForInstance(Instance instance, Server server) {
        return new PatchesServiceAgent(instance);
      }
    },"designer"));
  }

  public static void install_portalFiles(GenericServer server) {
    server.setServiceProvider("palio.portal-files",
                              checkDesignerRole(new ServicePerInstanceMultiplexer(server){
      protected ServiceAgent createServiceForInstance(Instance instance, Server server){
        return new PortalFilesAgent(instance,server, "palio.portal-files");
      }
    },"designer","versioner"));
  }

  /**
   * Reading any pool needs versioner or versioner-readonly; writing needs versioner and is limited
   * to the versions pool, so a versioner-readonly user can read versions but not change them.
   */
  private static SecureContext secureVersionerAccess(OmeaContext target){
    return new SecureContext(target){
      public boolean canRead(OmeaPool pool){
        User user = ServerUtils.getUser();
        if(!(user instanceof DesignerUser))
          return false;
        else{
          DesignerUser dUser = (DesignerUser)user;
          return dUser.hasRole("versioner")
                 ||
                 dUser.hasRole("versioner-readonly");
        }
      }

      public boolean canWrite(OmeaPool pool){
        User user = ServerUtils.getUser();
        if(!(user instanceof DesignerUser))
          return false;
        else{
          if(!((DesignerUser)user).hasRole("versioner"))
            return false;
          else{
            if(pool.getId().equals("versions"))
              return true;
            else return false;
          }
        }
      }
    };
  }

  public static void install_versionerSQL(GenericServer server) {
    // No outer role check: access through this service is decided only by secureVersionerAccess.
    server.setServiceProvider("palio.versioner-sql",new ServicePerInstanceMultiplexer(server) {
      protected ServiceAgent createServiceForInstance(Instance instance, Server server) {
        return new OmeaServiceAgent(secureVersionerAccess(getVersionerContext(instance)),server,"palio.versioner-sql");
      }
    });
  }

  public static void install_versionerSourceSQL(GenericServer server) {
    server.setServiceProvider("palio.versioner-source-sql",checkDesignerRole(new ServicePerInstanceMultiplexer(server) {
      protected ServiceAgent createServiceForInstance(Instance instance, Server server) {
        // The versioner source is exposed as is, without a SecureContext; only the versioner role
        // check guards it.
        return new OmeaServiceAgent(instance.getVersionerSource(),server,"palio.versioner-source-sql");
      }
    },"versioner"));
  }

  public static void install_versionerFiles(GenericServer server) {
    server.setServiceProvider("palio.versioner-files",checkDesignerRole(new ServicePerInstanceMultiplexer(server){
      protected ServiceAgent createServiceForInstance(Instance instance, Server server){
        return new VersionerAgent(instance, server, "palio.versioner-files");
      }
    },"versioner"));
  }

  /**
   * Creates the connectable on first request and connects it to the designer server.
   * getPalioDesignerServer is called while this map's lock is held and never takes it itself, so
   * the nested locks are always taken in the same order.
   */
  public static ConnectableContext getPalioDesignerConnectable(Instance instance) {
    synchronized(designerConnectables){
      ConnectableContext cc = (ConnectableContext)designerConnectables.get(instance);
      if(cc == null) {
        cc = new ConnectableContext(PalioMetaData.getInstance());
        cc.connect(getPalioDesignerServer(instance));
        designerConnectables.put(instance,cc);
      }
      return cc;
    }
  }

  /**
   * Creates the connectable if needed, then connects it again to the same cached server context or
   * disconnects it.
   */
  public static void manageDesignerConnectable(Instance instance, boolean connect) {
    ConnectableContext cc = getPalioDesignerConnectable(instance);
    if(connect) {
      cc.connect(getPalioDesignerServer(instance));
    }
    else{
      cc.disconnect();
    }
  }

  /**
   * The instance's Palio connector must be an SQLConnector, or the cast throws. The
   * InstanceCacheUpdater is added only when the context is created, so each commit through it
   * updates the caches once.
   */
  public static ServerContext getPalioDesignerServer(Instance instance) {
    synchronized (designerServers) {
      ServerContext ctx = (ServerContext) designerServers.get(instance);
      if(ctx == null){
        ctx = new PalioConnectorContext(new PalioDatabase((SQLConnector)instance.getPalioConnector()));
        ctx.addContextListener(new InstanceCacheUpdater(instance));
        designerServers.put(instance, ctx);
      }

      return ctx;
    }
  }

  /**
   * Uses the same SQLConnector cast but a separate VersionerDatabase and context type, with no
   * cache listener.
   */
  public static ServerContext getVersionerContext(Instance instance) {
    synchronized (versionerServers) {
      ServerContext ctx = (ServerContext) versionerServers.get(instance);
      if(ctx == null){
        ctx = new SQLConnectorContext(new VersionerDatabase((SQLConnector)instance.getPalioConnector()));
        versionerServers.put(instance, ctx);
      }

      return ctx;
    }
  }

}
