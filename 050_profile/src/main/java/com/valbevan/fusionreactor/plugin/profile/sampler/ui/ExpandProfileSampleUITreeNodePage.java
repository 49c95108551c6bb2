/*
 * An OSGi page service that answers "profileTreeExpand" requests. It finds the requested profile,
 * searches its tree for the node id, and returns as JSON the chain of nodes below it that can be
 * opened automatically. doCommand tries the live transaction's context first, taking a sub-profile
 * by id when that context holds several; then it tries history, then active profiles, and writes a
 * 500 JSON error if none holds the profile. The tree is searched depth-first and rows are built by
 * ProfileTreeTable. Declarative Services injects the references through the bind and unbind
 * methods.
 */
package com.valbevan.fusionreactor.plugin.profile.sampler.ui;

import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.plugin.profile.sampler.IProfileActive;
import com.valbevan.fusionreactor.plugin.profile.sampler.IProfileHistory;
import com.valbevan.fusionreactor.plugin.profile.sampler.IProfileSampleContext;
import com.valbevan.fusionreactor.plugin.profile.sampler.MultiProfileSamplerContext;
import com.valbevan.fusionreactor.plugin.profile.sampler.ProfileSampleNode;
import com.valbevan.fusionreactor.plugin.profile.sampler.ProfileSamplerContext;
import com.valbevan.fusionreactor.plugin.profile.sampler.config.IProfileSamplerConfig;
import com.valbevan.fusionreactor.plugin.template.page.ResponsePage;
import com.valbevan.fusionreactor.plugin.template.sections.tree.TreeTableNode;
import com.valbevan.fusionreactor.plugin.toolkit.decompiler.IDecompiler;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;
import com.valbevan.fusionreactor.plugins.jvmti.api.IJvmtiFeatures;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.json.simple.JSONArray;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service
public class ExpandProfileSampleUITreeNodePage extends PageContributorImpl {

    public final static String PAGE_URL = "profileTreeExpand";

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private ITransit iTransit;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IProfileActive profileActive;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IProfileHistory profileHistory;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected IDecompiler decompiler;

    @Reference(cardinality = ReferenceCardinality.OPTIONAL_UNARY, policy = ReferencePolicy.DYNAMIC)
    private volatile IJvmtiFeatures jvmtiStatus;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IProfileSamplerConfig config;

    protected void doCommand() throws Exception {
        final long nodeId = Integer.parseInt(parameters.get("nid"));
        final long txnId = Integer.parseInt(parameters.get("txnId"));
        final long profileId = Integer.parseInt(parameters.get("pid"));
        final boolean showDecompileLink = Boolean.parseBoolean(parameters.get("showDecompileLink"));

        // Comma-separated filters, passed to ProfileTreeTable.getFilteredChildren to decide which
        // children count when expanding.
        String[] filters = config.getFilters().split(",");

        // A txnId of -1 means the profile is not tied to a transaction, so only the history and
        // active lookups are tried.
        if (txnId != -1) {
            BaseTransaction txn = iTransit.getTransaction(txnId);

            if (txn != null) {
                // The context is stored under ProfileSamplerContext's class name, the same name
                // that ProfileSamplerContext passes to its Context superclass.
                IProfileSampleContext profileContext = (IProfileSampleContext) txn.getContext(ProfileSamplerContext.class.getName());

                if (profileContext instanceof MultiProfileSamplerContext) {
                    MultiProfileSamplerContext multiContext = (MultiProfileSamplerContext) profileContext;
                    ProfileSamplerContext ctx = multiContext.getById(profileId);
                    expand(ctx, nodeId, filters, showDecompileLink);
                } else {
                    expand(profileContext.getActive(), nodeId, filters, showDecompileLink);
                }
                // Once the transaction exists, the history and active lookups are skipped, even if
                // the tree search finds no matching node.
                return;
            }
        }

        // History is checked before active profiles, so a profile found in both is served from
        // history.
        ProfileSamplerContext context = profileHistory.getById(profileId);
        if (context != null) {
            expand(context, nodeId, filters, showDecompileLink);
            return;
        }

        context = profileActive.getById(profileId);
        if (context != null) {
            expand(context, nodeId, filters, showDecompileLink);
            return;
        }

        setPageString(ResponsePage.errorResponse("Cannot find node for txnId=" + txnId + " profileId=" + profileId).toJSONString(), "application/json", "500 Internal Server Error");
    }

    protected void expand(ProfileSamplerContext context, long nodeId, String[] filters, boolean showDecompileLink) {
        ProfileSampleNode node = context.getRoot();
        // The root's duration is passed to every row built, so all rows are measured against the
        // whole tree's time.
        long totalDuration = node.getDuration();
        expand(node, nodeId, totalDuration, filters, showDecompileLink);
    }

    @SuppressWarnings("unchecked")
    protected boolean expand(ProfileSampleNode node, long nodeId, long totalDuration, String[] filters, boolean showDecompileLink) {
        if (node.getId() == nodeId) {
            List<TreeTableNode> pathToExpand = expandNode(node, totalDuration, filters, showDecompileLink);
            JSONArray arr = new JSONArray();
            for (TreeTableNode pathEntry : pathToExpand) {
                arr.add(pathEntry.toJSON());
            }
            setPageString(arr.toJSONString(), "application/json", "200 OK");
            return true;
        } else {
            Collection<ProfileSampleNode> children = node.getChildren();
            if (children != null) {
                for (ProfileSampleNode child : children) {
                    if (expand(child, nodeId, totalDuration, filters, showDecompileLink)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Collects each node that has exactly one filtered child carrying the same duration. For
     * example, S(10)→A(10)→B(10)→{C, D} gives [S, A], and S(10)→A(10)→Self Time gives [S]. The
     * result is empty if the start node has zero or several filtered children, or if its only
     * child's duration differs.
     */
    protected List<TreeTableNode> expandNode(ProfileSampleNode startNode, long totalDuration, String[] filters, boolean showDecompileLink) {
        List<TreeTableNode> path = new ArrayList<TreeTableNode>();

        ProfileSampleNode node = startNode;

        Collection<ProfileSampleNode> children = ProfileTreeTable.getFilteredChildren(startNode, filters);
        while (children != null && children.size() == 1) {
            ProfileSampleNode parent = node;
            node = children.iterator().next();
            Collection<ProfileSampleNode> subChildren = ProfileTreeTable.getFilteredChildren(node, filters);
            if (subChildren != null && subChildren.size() == 1) {
                ProfileSampleNode childNode = subChildren.iterator().next();
                // A chain that ends in a lone Self Time leaf has nothing further to open, so the
                // current parent is the last row.
                if (childNode.isSelfTime()) {
                    // The JVMTI reference is optional and dynamic, so its presence is read on each
                    // call.
                    TreeTableNode ttNode = ProfileTreeTable.makeRealProfileNode(totalDuration, parent, showDecompileLink, jvmtiStatus != null);
                    path.add(ttNode);
                    return path;
                }
            }
            // The walk stops where the single child does not carry all of the parent's time, and
            // that parent is left out of the path.
            if (parent.getDuration() != node.getDuration()) {
                return path;
            }

            TreeTableNode ttNode = ProfileTreeTable.makeRealProfileNode(totalDuration, parent, showDecompileLink, jvmtiStatus != null);
            path.add(ttNode);

            children = ProfileTreeTable.getFilteredChildren(node, filters);
        }

        return path;
    }

    protected String getPageUrlId() {
        return PAGE_URL;
    }

    protected void bindITransit(ITransit iTransit) {
        this.iTransit = iTransit;
    }

    /**
     * Each unbind clears the field only if it still holds that same instance, so a replacement
     * bound before the old one is released is kept.
     */
    protected void unbindITransit(ITransit iTransit) {
        if (this.iTransit == iTransit) {
            this.iTransit = null;
        }
    }

    protected void bindProfileActive(final IProfileActive active) {
        this.profileActive = active;
    }

    protected void unbindProfileActive(IProfileActive active) {
        if (this.profileActive == active) {
            this.profileActive = null;
        }
    }

    protected void bindProfileHistory(IProfileHistory history) {
        this.profileHistory = history;
    }

    protected void unbindProfileHistory(IProfileHistory history) {
        if (this.profileHistory == history) {
            this.profileHistory = null;
        }
    }

    protected void bindDecompiler(IDecompiler decompiler) {
        this.decompiler = decompiler;
    }

    protected void unbindDecompiler(IDecompiler decompiler) {
        if (this.decompiler == decompiler) {
            this.decompiler = null;
        }
    }

    protected void bindJvmtiStatus(IJvmtiFeatures jvmtiStatus) {
        this.jvmtiStatus = jvmtiStatus;
    }

    protected void unbindJvmtiStatus(IJvmtiFeatures jvmtiStatus) {
        if (this.jvmtiStatus == jvmtiStatus) {
            this.jvmtiStatus = null;
        }
    }

    protected void bindConfig(IProfileSamplerConfig config) {
        this.config = config;
    }

    protected void unbindConfig(IProfileSamplerConfig config) {
        if (this.config == config) {
            this.config = null;
        }
    }
}
