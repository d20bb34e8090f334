/*
 * Remembers a JTree's expansion and selection on a collapsed copy and reapplies them to a target
 * tree, finding each node through the TreeComponentParser rather than by row. saveViewComponent
 * copies and collapses the tree, replays the source's expanded nodes onto the copy with
 * restoreAllNodesExpanded, then marks the matching selection. restoreViewComponent walks the
 * copy's visible rows in order, expanding and selecting each counterpart as the mode bits direct.
 * Each step repoints the shared parser at the tree it searches before searching.
 */
package lanvivan.client.com.restoreview;

import java.awt.Component;
import java.util.Enumeration;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import lanvivan.client.com.restoreview.utility.TreeComponentUtilities;

public class DefaultTreeViewRestorer implements ViewRestorer {

	/**
	 * For selected nodes 0x10 is tested before 0x20, so with both bits set, selected nodes follow
	 * the 0x10 rule.
	 */
	public static final int TREE_EXPAND_ONLY_SELECTION_RESTORE = 0x10;

	public static final int TREE_EXPAND_ALL_RESTORE = 0x20;

	public static final int TREE_EXPAND_COMPLETENESS_RESTORE = 0x40;

	public static final int TREE_EXPAND_MAINTENANCE_RESTORE = 0x80;

	private int miRestoreMode;
	
	private JTree mclsSaveTree;
	
	private TreeComponentParser mclsComponentParser;

	public DefaultTreeViewRestorer()
	{
		initInstance();
	}
	
	public DefaultTreeViewRestorer(JTree clsTarget) throws UnsupportedComponentException
	{
		this();
		saveViewComponent(clsTarget);
	}
	
	/**
	 * The default is 1 | 0x10 | 0x80 = 0x91. Because 0x40 is clear, restore does not collapse the
	 * target first, so the target's current expansion stays while selected nodes are expanded and
	 * reselected.
	 */
	private void initInstance()
	{
		//選択情報の復元 + 選択ノードの展開 + 展開状態の維持
		int iRestoreMode
			= 1 | DefaultTreeViewRestorer.TREE_EXPAND_ONLY_SELECTION_RESTORE | DefaultTreeViewRestorer.TREE_EXPAND_MAINTENANCE_RESTORE;
		
		try {
			setRestoreMode(iRestoreMode);
		} catch (UnsupportedRestoreModeException e) {
			throw new RuntimeException();
		}

		// The parser is built here directly, so an override of createDefaultComponentParser does
		// not change this default.
		mclsComponentParser = new DefaultTreeComponentParser();
	}
	
	protected void finalize()
		throws Throwable
	{
		mclsSaveTree = null;
		mclsComponentParser = null;

		super.finalize();
	}
	
	/**
	 * The copy is collapsed and cleared before the replay, so its expansion comes only from the
	 * source. A model whose nodes are not DefaultMutableTreeNode throws ClassCastException, which
	 * is caught and drops the copy.
	 */
	public void saveViewComponent(Component comp)
		throws UnsupportedComponentException
	{
		if (!(comp instanceof JTree)) {
			throw new UnsupportedComponentException("Any components other than 'javax.swing.JTree' are not supported.");
		}

		try {

			JTree clsTree = (JTree)comp;
			mclsSaveTree = TreeComponentUtilities.createCopyTree(clsTree);

			// ここで一旦全折りにする
			TreeComponentUtilities.collapseAllNodes(mclsSaveTree);

			// Treeの選択をリセット
			mclsSaveTree.clearSelection();

			// 元ツリーの展開状態をセーブ側のツリーへ反映する
			DefaultMutableTreeNode clsRootMutableTreeNode
				= (DefaultMutableTreeNode)clsTree.getModel().getRoot();
			TreePath clsRootTreePath
				= new TreePath(clsRootMutableTreeNode);
			restoreAllNodesExpanded(clsTree, mclsSaveTree, clsRootTreePath);

			TreeComponentParser clsParser = (TreeComponentParser)getComponentParser();
			// This is needed even after the replay, which sets the parser only when it meets an
			// expanded node; otherwise the parser could still point at an earlier target.
			clsParser.setAnalysisComponent(mclsSaveTree);

			TreePath[ ] aryTreePathes = clsTree.getSelectionPaths();
			if (aryTreePathes != null) {
				
				//選択情報
				for(int iPathCnt = 0; iPathCnt < aryTreePathes.length; iPathCnt++) {

					TreePath clsCompareTreePath = clsParser.searchTreeNode(aryTreePathes[iPathCnt]);
					if (clsCompareTreePath != null) {
						mclsSaveTree.addSelectionPath(clsCompareTreePath);
					}
				}
			}

		} catch (Exception e) {
			System.err.println("[Defalt Tree]Save View Failure");
			e.printStackTrace();

			releaseSavedViewComponent();
		}
	}
	
	/**
	 * Collapse (0x40) and clearSelection run before the single pass, so the pass alone decides
	 * what ends up selected; on failure the trace is printed and the copy is kept.
	 */
	public void restoreViewComponent(Component comp)
		throws UnsupportedComponentException
	{
		if (!(comp instanceof JTree)) {
			throw new UnsupportedComponentException("Any components other than 'javax.swing.JTree' are not supported.");
		}

		try {
			
			if (hasSavedViewComponent()) {

				JTree clsTree = (JTree)comp;
				TreeSelectionModel clsTreeSelectionModel = mclsSaveTree.getSelectionModel();

				int iExpandCnt = 0;
				int iRestoreMode = getRestoreMode();

				//折りたたみ、展開、選択の順で行う
				
				//折りたたみ
				if ((iRestoreMode & DefaultTreeViewRestorer.TREE_EXPAND_COMPLETENESS_RESTORE) > 0)
				{
					TreeComponentUtilities.collapseAllNodes(clsTree);
				}
				
				//Treeの選択をリセット
				clsTree.clearSelection();
				
				TreeComponentParser clsParser = (TreeComponentParser)getComponentParser();
				clsParser.setAnalysisComponent(clsTree);

				//セーブ側の表示行ごとにノードパスを取得しレスト先に存在するかを確認して処理を行う
				for (int iNodeCnt = 0, iEndNodeCnt = mclsSaveTree.getRowCount(); iNodeCnt < iEndNodeCnt; iNodeCnt++) {
					
					// getRowCount counts only rows visible in the copy, so nodes under a collapsed
					// parent are never visited; the count is read once, which holds because the
					// pass changes only the target.
					TreePath clsSaveNodeTreePath
						= mclsSaveTree.getPathForRow(iNodeCnt);
					TreePath clsRestoreNodeTreePath
						= clsParser.searchTreeNode(clsSaveNodeTreePath);
					
					if (clsRestoreNodeTreePath != null) {

						// セーブコンポーネント側の選択状態を参照する
						boolean blnIsSelected = clsTreeSelectionModel.isPathSelected(clsSaveNodeTreePath);
						
						if (blnIsSelected) {

							if ((iRestoreMode & DefaultTreeViewRestorer.TREE_EXPAND_ONLY_SELECTION_RESTORE) > 0) {
								//リーフノード又は展開されているものに関して展開する
								
								boolean blnLeafNode
									= TreeComponentUtilities.isLeafNodeForTreePath(clsSaveNodeTreePath);
								// Example: a selected leaf, or a selected folder expanded in the
								// copy, is opened with expandNode; a selected collapsed folder is
								// only reselected.
								if (blnLeafNode || mclsSaveTree.isExpanded(clsSaveNodeTreePath)) {

									// ノード自体を開くようにする
									TreeComponentUtilities.expandNode(clsTree, clsRestoreNodeTreePath);
								}
							
							} else if ((iRestoreMode & DefaultTreeViewRestorer.TREE_EXPAND_ALL_RESTORE) > 0) {
								//展開されているものに関しては展開する

								if (mclsSaveTree.isExpanded(clsSaveNodeTreePath)) {

									// ノード自体を開くようにする
									clsTree.expandPath(clsRestoreNodeTreePath);
								}
							}
							
							// Selection is added whichever expansion rule applied, as long as bit
							// 1 is set.
							if ((iRestoreMode & 1) > 0) {
								clsTree.addSelectionPath(clsRestoreNodeTreePath);
							}
							
						} else {

							// Unselected nodes are expanded only under 0x20; with the default 0x91
							// they keep the target's current state.
							if ((iRestoreMode & DefaultTreeViewRestorer.TREE_EXPAND_ALL_RESTORE) > 0) {
								if (mclsSaveTree.isExpanded(clsSaveNodeTreePath)) {
									clsTree.expandPath(clsRestoreNodeTreePath);
								}
							}
						}						
					}
				}
			}

		} catch (Exception e) {
			System.err.println("[Default Tree]Restore View Failure");
			e.printStackTrace();
		}
	}

	public void setRestoreMode(int iType)
		throws UnsupportedRestoreModeException
	{
		if (!isSupportedRestoreMode(iType)) {

			StringBuffer buffer = new StringBuffer();
			buffer.append("The parameter which is not supported was specified [");
			buffer.append(iType);
			buffer.append("].");

			throw new UnsupportedRestoreModeException(buffer.toString());
		}
		miRestoreMode = iType;
	}

	public int getRestoreMode()
	{
		return miRestoreMode;
	}
	
	public void setComponentParser(ComponentParser clsParser)
		throws IllegalArgumentException
	{
		if ((clsParser == null)
				|| (!(clsParser instanceof TreeComponentParser))) {
			throw new IllegalArgumentException("Any components other than 'restoreview.TreeComponentParser' are not supported.");
		}
		mclsComponentParser = (TreeComponentParser)clsParser;
	}

	public ComponentParser getComponentParser()
	{
		return mclsComponentParser;
	}
	
	/**
	 * Allowed bits are 0xF1. Example: 0x91 & ~0xF1 is 0, so it is accepted; 0x1000 is rejected.
	 */
	public boolean isSupportedRestoreMode(int iType)
	{
		int iAllowOr
			= 1 |
				DefaultTreeViewRestorer.TREE_EXPAND_ALL_RESTORE |
				DefaultTreeViewRestorer.TREE_EXPAND_ONLY_SELECTION_RESTORE |
				DefaultTreeViewRestorer.TREE_EXPAND_COMPLETENESS_RESTORE |
				DefaultTreeViewRestorer.TREE_EXPAND_MAINTENANCE_RESTORE;

		int iMask = iType & (~iAllowOr);
		return (iMask == 0) ? true : false;
	}
	
	public boolean hasSavedViewComponent()
	{
		return (mclsSaveTree != null) ? true : false;
	}
	
	public void releaseSavedViewComponent()
	{
		mclsSaveTree = null;
	}

	/**
	 * デフォルトで登録されるコンポーネント解析処理クラスのインスタンスを返します。
	 * @return TreeComponentParser デフォルトで登録されるコンポーネント解析処理クラスのインスタンス
	 * @see lanvivan.client.com.restoreview.DefaultTreeComponentParser
	 */
	protected TreeComponentParser createDefaultComponentParser()
	{
		return new DefaultTreeComponentParser();
	}

	/**
	 * セーブコンポーネントを返します。
	 * @return JTree セーブコンポーネント
	 */
	protected JTree getSavedViewComponent()
	{
		return mclsSaveTree;
	}

	/**
	 * 元ツリーで展開されているノードをセーブ側のツリーでも展開します。
	 * @param clsRestoreTree 展開状態の取得元ツリー
	 * @param clsSaveTree 展開状態の反映先ツリー
	 * @param clsRootTreePath 処理を開始するノードのパス
	 */
	protected void restoreAllNodesExpanded(
		JTree clsRestoreTree,
		JTree clsSaveTree,
		TreePath clsRootTreePath)
		throws UnsupportedComponentException
	{
		// Recursion follows children() rather than visibility, so every node is visited depth
		// first. Only paths the source reports as expanded are looked up and expanded in the copy.
		if (clsRestoreTree.isExpanded(clsRootTreePath)) {

			TreeComponentParser clsParser = (TreeComponentParser)getComponentParser();
			clsParser.setAnalysisComponent(clsSaveTree);
			
			TreePath clsRestoreNodeTreePath = clsParser.searchTreeNode(clsRootTreePath);
			// JTree.expandPath also expands the path's ancestors in the copy.
			clsSaveTree.expandPath(clsRestoreNodeTreePath);
		}

		DefaultMutableTreeNode clsRootMutableTreeNode
			= (DefaultMutableTreeNode)clsRootTreePath.getLastPathComponent();
		Enumeration clsMutableTreeNodes = clsRootMutableTreeNode.children();

		while (clsMutableTreeNodes.hasMoreElements()) {

			DefaultMutableTreeNode clsChildMutableTreeNode = (DefaultMutableTreeNode)clsMutableTreeNodes.nextElement();
			// The child path is the parent path with the child appended: [root, A] with child B
			// gives [root, A, B].
			Object[ ] aryRootPathNodes = clsRootTreePath.getPath();
			Object[ ] clsChildNodes = new Object[aryRootPathNodes.length + 1];
			
			for (int i = 0; i < aryRootPathNodes.length; i++) {
				clsChildNodes[i] = aryRootPathNodes[i];
			}
			
			clsChildNodes[aryRootPathNodes.length] = clsChildMutableTreeNode;
			TreePath clsChildTreePath = new TreePath(clsChildNodes);

			//子ノードのパスで再帰的に処理する
			restoreAllNodesExpanded(clsRestoreTree, clsSaveTree, clsChildTreePath);
		}
	}
}
