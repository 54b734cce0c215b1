/*
 * Handles remote designer requests on patches, which are rows in DS_PATCHES where a null END_DATE
 * means the patch is open. handleCall reads an operation name and its arguments, then routes them
 * to open, close, reopen, download, or read or set the caller's current patch. Each outcome goes
 * back through call.say as a confirmation, a value or the PalioException itself. Parent and child
 * patches are kept consistent: a patch can be opened or reopened only under an open parent, and
 * can be closed only when all of its subpatches are closed. Closing exports the patch's elements
 * on a background thread, then stores that content and the end date together in one transaction.
 */
package palio.services.designer;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Date;
import java.util.Collections;
import java.util.LinkedList;
import java.util.logging.Level;

import palio.Instance;
import palio.Logger;
import palio.PalioException;
import palio.connectors.SQLConnector;
import palio.services.DesignerHistory;
import palio.services.portal.FilteredExportDelegate;
import palio.services.portal.PortalExportProcess;
import palio.services.users.DesignerUser;
import palio.util.FileStorage;

import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaIOException;
import torn.omea.net.Call;
import torn.omea.net.CallParts;
import torn.omea.net.DownloadFileProtocole;
import torn.omea.net.ServerUtils;
import torn.omea.net.ServiceAgent;
import torn.omea.net.User;
import torn.omea.utils.Threads;

public class PatchesServiceAgent implements ServiceAgent
{
    /**
     * Supplies the SQL connector, the instance name and the designer server that every operation
     * uses.
     */
    private final Instance instance;

    public PatchesServiceAgent(Instance instance)
    {
        this.instance = instance;
    }


    /**
     * Listener registration is ignored in both directions, so this agent pushes nothing to users
     * on its own.
     */
    public void removeNotificationListener(User user)
    {
    }


    public void addNotificationListener(User user)
    {
    }


    /**
     * The request is an Object[] whose element 0 is the operation name and whose later elements
     * are its arguments; for example {"CLOSE", 5L} closes patch 5. Only PalioException is caught
     * and answered, so a wrong array shape or type surfaces as a runtime exception from this
     * method instead.
     */
    public void handleCall(Object what, Call call) throws OmeaException
    {
        String operation = (String) ((Object[])what)[0];

        if (operation.equals("OPEN"))
        {
            // For OPEN, element 1 may be null, which creates a top-level patch with no parent
            // check.
            Long parentId = (Long) ((Object[])what)[1];
            String name = (String) ((Object[])what)[2];
            String description = (String) ((Object[])what)[3];

            try
            {
                this.openPatch(parentId, name, description);
                call.say(CallParts.CONFIRMATION);
            }
            catch (PalioException pe)
            {
                call.say(pe);
            }
        }
        else if (operation.equals("CLOSE"))
        {
            Long id = (Long) ((Object[])what)[1];

            try
            {
                this.closePatch(id);
                call.say(CallParts.CONFIRMATION);
            }
            catch (PalioException pe)
            {
                call.say(pe);
            }

        }
        else if (operation.equals("REOPEN"))
        {
            Long id = (Long) ((Object[])what)[1];

            try
            {
                this.reopenPatch(id);
                call.say(CallParts.CONFIRMATION);
            }
            catch (PalioException pe)
            {
                call.say(pe);
            }
        }
        else if (operation.equals("GET"))
        {
            try
            {
                // GET answers with the patch id itself instead of a confirmation.
                call.say(this.getCurrentPatch());
            }
            catch (PalioException pe)
            {
                call.say(pe);
            }

        }
        else if (operation.equals("SET"))
        {
            Long id = (Long) ((Object[])what)[1];

            try
            {
                this.switchToAnotherPatch(id);
                call.say(CallParts.CONFIRMATION);
            }
            catch (PalioException pe)
            {
                call.say(pe);
            }
        }
        else if (operation.equals("DOWNLOAD"))
        {
            // DOWNLOAD writes its whole answer inside sendPatch, including errors, so no
            // confirmation follows it.
            this.sendPatch(call, (Long) ((Object[])what)[1]);
        }
        else
        {
            // An unknown name is answered with an exception object rather than thrown, so the call
            // still completes.
            call.say(new PalioException("Unknown operation type: " + operation));
        }
    }


    /**
     * Only closed patches can be sent, because closePatch fills CONTENT in the same transaction
     * that sets END_DATE.
     */
    private void sendPatch(Call call, Long id) throws OmeaIOException
    {
        Object[] row;
        SQLConnector palioConnector = (SQLConnector) this.instance.getPalioConnector();

        try
        {
            row = palioConnector.readLine("select CONTENT, END_DATE from DS_PATCHES where ID = " + id);

            if (row == null)
            {
                throw new PalioException("There is no patch with id = " + id);
            }

            if (row[1] == null)
            {
                throw new PalioException("This patch is not completed (id = " + id + ')');
            }
        }
        catch (PalioException pe)
        {
            // A lookup failure is reported and ends the call before any length or file bytes are
            // sent.
            call.say(pe);
            return;
        }

        ByteArrayInputStream is = new ByteArrayInputStream((byte[]) row[0]);
        // The byte length goes out before the stream, so the receiver knows how much data follows.
        call.say(((byte[]) row[0]).length);
        DownloadFileProtocole.sendFile(is, call);
    }


    /**
     * Reads current_patch_id from the DS_USERS row of the logged designer user; a null column
     * comes back as null, meaning no patch is selected.
     */
    private Long getCurrentPatch() throws PalioException
    {
        User user = ServerUtils.getUser();

        if (user instanceof DesignerUser)
        {
            Object[] row = ((SQLConnector)this.instance.getPalioConnector()).readLine(
                    "select current_patch_id from DS_USERS where id = " + ((DesignerUser)user).getId());

            if (row != null)
            {
                return (Long) row[0];
            }
            else
            {
                throw new PalioException("Critical: Not found DS_USERS row for logged designer user");
            }
        }
        else
        {
            // Callers that are not designer users are rejected, because the current patch is
            // stored per designer user row.
            throw new PalioException("Operation not associated with logged designer user");
        }
    }


    /**
     * Writes the given id as the caller's current patch, with the same designer-user rule as
     * getCurrentPatch; DS_PATCHES is not read here.
     */
    private void switchToAnotherPatch(Long id) throws PalioException
    {
        User user = ServerUtils.getUser();

        if (user instanceof DesignerUser)
        {
            ((SQLConnector)this.instance.getPalioConnector()).write(
                    "update DS_USERS set current_patch_id = ? where id = ?",
                    new Object[] {id, ((DesignerUser)user).getId()});
        }
        else
        {
            throw new PalioException("Operation not associated with logged designer user");
        }
    }


    /**
     * A subpatch is allowed only under a parent row that exists and still has a null END_DATE.
     */
    private void openPatch(Long parentId, String name, String description) throws PalioException
    {
        SQLConnector palioConnector = (SQLConnector)this.instance.getPalioConnector();

        if (parentId != null)
        {
            Object[] row = palioConnector.readLine("select END_DATE from DS_PATCHES where id = " + parentId);

            if (row == null)
            {
                throw new PalioException("There is no parent patch with id = " + parentId);
            }

            if (row[0] != null)
            {
                throw new PalioException("Cannot add subpatch to the close one (id = " + parentId + ')');
            }
        }

        // The new id comes from the DS_PATCHES_S sequence, and the row is inserted with END_DATE
        // null, so it starts open.
        Long id = palioConnector.getSequence("DS_PATCHES_S");

        palioConnector.write("insert into DS_PATCHES(id, parent_id, start_date, end_date, name, description) " +
                             "values (?, ?, ?, null, ?, ?)", new Object[] {
                             id, parentId, new Date(System.currentTimeMillis()), name, description});

        // The new patch's object id goes in the first set of the notice, whereas reopen and close
        // pass it in the second set.
        DesignerServices.getPalioDesignerServer(this.instance).createExternalTransactionNotice(
                Collections.singleton(PalioMetaData.patches().getObjectId(id)), null, null).confirmNoticeDelivered();
    }


    /**
     * Reopening only clears END_DATE and leaves the stored CONTENT as it was. The parent check
     * keeps the rule that an open patch never sits under a closed parent.
     */
    private void reopenPatch(Long id) throws PalioException
    {
        SQLConnector palioConnector = (SQLConnector)this.instance.getPalioConnector();
        Object[] row = palioConnector.readLine("select END_DATE, PARENT_ID from DS_PATCHES where ID = " + id);

        if (row == null)
        {
            throw new PalioException("There is no patch with id = " + id);
        }

        // A null END_DATE already means open, so a second reopen is refused.
        if (row[0] == null)
        {
            throw new PalioException("Patch is already open (id = " + id + ')');
        }

        Long parentId = (Long) row[1];


        if (parentId != null)
        {
            row = palioConnector.readLine("select END_DATE from DS_PATCHES where id = " + parentId);

            if (row == null)
            {
                throw new PalioException("There is no parent patch with id = " + parentId);
            }

            if (row[0] != null)
            {
                throw new PalioException("Cannot reopen patch, beacause parent patch is closed (id = " + parentId + ')');
            }
        }

        palioConnector.write("update DS_PATCHES set END_DATE = null where ID = ?", new Object[] {id});

        DesignerServices.getPalioDesignerServer(this.instance).createExternalTransactionNotice(
                null, Collections.singleton(PalioMetaData.patches().getObjectId(id)), null).confirmNoticeDelivered();
    }


    /**
     * The checks run on the caller's thread and throw back to it. The export and the final update
     * run asynchronously, so the caller is confirmed before the patch is actually closed, and
     * later failures are only logged.
     */
    private void closePatch(Long id) throws PalioException
    {
        final SQLConnector connector = (SQLConnector)this.instance.getPalioConnector();

        Object[] row = connector.readLine("select END_DATE from DS_PATCHES where ID = " + id);

        if (row == null)
        {
            throw new PalioException("There is no patch with id = " + id);
        }

        if (row[0] != null)
        {
            throw new PalioException("Patch is already closed (id = " + id + ')');
        }

        // Any open child blocks closing; for example, patch 7 with child 9 whose END_DATE is null
        // fails with a message naming 9.
        for (Object[] subRow : (LinkedList<Object[]>)connector.read("select ID, END_DATE from DS_PATCHES where PARENT_ID = " + id))
        {
            if (subRow[1] == null)
            {
                throw new PalioException("There is open subpatch with id = " + subRow[0]);
            }
        }

        // Threads.startAsynchronous runs the export on a thread named after the instance and the
        // patch id.
        Threads.startAsynchronous("jPALIO - " + this.instance.getName() + " - jDesigner - Closing patch " + id, false,
                new Runnable()
                {
                    public void run()
                    {
                        try
                        {
                            // Gathers the elements recorded against this patch, and doExport
                            // writes them to a file that is read back below.
                            FilteredExportDelegate exportDelegate = DesignerHistory.getPatchedElements(PatchesServiceAgent.this.instance, id);
                            File file = PortalExportProcess.doExport(DesignerServices.getPalioDesignerServer(PatchesServiceAgent.this.instance),
                                                                     PatchesServiceAgent.this.instance.getName(), exportDelegate);
                            try
                            {
                                InputStream in = new BufferedInputStream(new FileInputStream(file), 8192);

                                try
                                {
                                    // The whole export is read into memory as one byte array
                                    // before any database write starts.
                                    byte[] content = FileStorage.readBytes(in);

                                    try
                                    {
                                        // The content and the end date are written in one
                                        // transaction, so a patch does not appear closed without
                                        // content, or the reverse.
                                        connector.transactionStart();

                                        // connector type 1 writes the content through a LOB locator
                                        if (connector.getType() == 1)
                                        {
                                            connector.writeLob("select CONTENT from DS_PATCHES where ID = " + id + " for update", content);
                                        }
                                        else
                                        {
                                            // Other connector types bind the bytes directly as a
                                            // statement parameter.
                                            connector.write("update DS_PATCHES set CONTENT = ? where ID = ?", new Object[] {content, id});
                                        }

                                        connector.write("update DS_PATCHES set END_DATE = ? where ID = ?",
                                                new Object[] {new Date(System.currentTimeMillis()), id});

                                        connector.commit();
                                        connector.transactionStop();
                                    }
                                    catch (Throwable th)
                                    {
                                        // On any failure the rollback leaves END_DATE null, so the
                                        // patch stays open and closing can be tried again;
                                        // transactionStop runs on both paths.
                                        connector.rollback();
                                        connector.transactionStop();
                                        throw PalioException.putException(th);
                                    }
                                }
                                finally
                                {
                                    // The stream is closed before the finally block below deletes
                                    // the file.
                                    in.close();
                                }

                            }
                            finally
                            {
                                // The export file is deleted whether or not storing succeeded.
                                file.delete();
                            }

                            // The notice is reached only after the commit succeeds, since any
                            // earlier exception skips straight to the log below.
                            DesignerServices.getPalioDesignerServer(PatchesServiceAgent.this.instance).createExternalTransactionNotice(
                                null, Collections.singleton(PalioMetaData.patches().getObjectId(id)), null).confirmNoticeDelivered();
                        }
                        catch (Throwable th)
                        {
                            // Failures here are only logged, because the caller has already been
                            // confirmed.
                            Logger.getDesignerLogger().log(Level.SEVERE, "Cannot close patch with id = " + id, th);
                        }
                    }
                });
    }
}
