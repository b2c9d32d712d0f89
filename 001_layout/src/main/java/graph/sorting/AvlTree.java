package graph.sorting;

import java.util.Comparator;

/** 
* An AVL tree based on rotations.
*/
class AvlTree extends AbstractSearchTree 
{
    /**
     * balance is the height of the right subtree minus that of the left, kept in -1..1. Rotations
     * exchange contents rather than relinking the subtree's top node. So after a rotation on pre,
     * pre still heads the subtree, and pre.left and pre.right are its new children.
     */
    public AvlTree(Comparator comparator)
    {
	super(comparator);
    }
    
    /**
     * Validates whether the tree is correct
     */
    void validate()
    {
	// checkHeight dereferences its argument, so an empty tree is skipped.
	if(!isEmpty())
	{
	    // check heights
	    checkHeight(root);
	    // check order relationships
	    checkOrder(root);
	}
    }
    
    /** Checks that every key below the node is found by a lookup.
     */
    void checkContainment(TreeNode node)
    {
	// skip nulls
	if(node == null)
	    return;
	if(contains(node.key))
	{
	    
	}
	else
	{
	    throw new RuntimeException("Internal error: containment trouble"+node.key);
	}
	
	checkContainment(node.left);
	checkContainment(node.right);
    }

    /**
     * Check order in the whole tree
     * @param node
     */
    void checkOrder(TreeNode node)
    {
	if(node == null) return;
	
	// && binds tighter than ||, so this reads as a bad left child or a bad right child.
	if((node.left != null) &&
	    (compare(node.left.key, node.key) >= 0) ||
	    (node.right != null) &&
	    (compare(node.right.key, node.key) <= 0))
	{
	    throw new IllegalStateException(
		"Internal error: compare values trouble");
	}
	
	checkOrder(node.left);
	checkOrder(node.right);
    }
    
    // prints the chain of parents up to the root
    void printParents(TreeNode node)
    {
	if(node.parent == null) return;
	if(node.parent.left == node) 
	{
	    System.out.println("left up "+node.parent);
	}
	else
	{
	    System.out.println("right up "+node.parent);
	}
	printParents(node.parent);
    }

    /**
     * Outputs the whole tree to the output stream
     */
    void dump(TreeNode node, String buffer)
    {
	if(node == null) return;
	
	if(node != root)
	{
	    System.out.println(buffer+
		(node.parent.left == node?"[l] ":"[r] ")+
		node);
	}
	else
	{
	    System.out.println(buffer+node);
	}
	
	buffer += " ";
	dump(node.left, buffer);
	dump(node.right, buffer);
    }

    // checks the balance factors and returns the subtree height
    int checkHeight(TreeNode node)
    {
	int left = 0;
	int right =0;
	// A leaf has height 1 and balance 0. A node with one child may only have a leaf there, with
	// balance -1 or 1.
	if(node.left == null && node.right == null)
	{
	    if(node.balance == 0) 
	    {
		return 1;
	    }
	    else
	    {
		throw new RuntimeException("Internal error: balance trouble");
	    }
	}
	if(node.right == null)
	{
	    left = checkHeight(node.left);
	    if((left <= 1) && (node.balance == -1))
	    {
		return left + 1;
	    }
	    else
	    {
		throw new RuntimeException("Internal error: balance trouble");
	    }
	}
	if(node.left == null)
	{
	    right = checkHeight(node.right);
	    if((right <= 1) && (node.balance == 1))
	    {
		return right + 1;
	    }
	    else
	    {
		throw new RuntimeException("Internal error: balance trouble");
	    }
	}
	left = checkHeight(node.left);
	right = checkHeight(node.right);
	if((right - left) == node.balance)
	{
	    return Math.max(left, right) + 1;
	}
	else
	{
	    throw new RuntimeException("Internal error: balance trouble "+left+" "+right);
	}
    }

    public void insert(Object value)
    {
	// see if we need to create root
	// and the rest
	TreeNode search = root, pre = null, ins = null;
	if(root == null)
	{
	    root = new TreeNode(value);
	}
	else
	{
	    while(search!=null)
	    { 
		pre = search;
		if(compare(value, search.key)<0) 
		{
		    search = search.left;
		}
		else if(compare(value, search.key)>0) 
		{ 
		    search = search.right;
		}
		else 
		{
		    // equal value
		    search.key = value;
		    // An equal key replaces the stored one, and size stays unchanged.
		    return;
		}
	    }
	    ins = new TreeNode(value);
	    if(compare(value, pre.key)<0)
	    { 
		// then leftson[pre]<-ins
		pre.setLeft(ins);
		// pre had either no child or only a right leaf; in the latter case its height is
		// unchanged.
		if(pre.balance == 1)
		{ 
		    // the height does not change
		    pre.balance = 0;
		}
		else
		{
		    // otherwise the height of L increases
		    pre.balance = -1;
		    rebalanceInsert(pre);
		}
	    }
	    else
	    {
		// then rightson[pre]<-ins
		pre.setRight(ins);
		if(pre.balance==-1)
		{ 
		    // the height does not change
		    pre.balance = 0;
		}
		else
		{
		    // otherwise the height of R increases
		    pre.balance = 1;
		    rebalanceInsert(pre);
		}
	    }
	}
	size++;
    }
      
    /**
     * Called with a node whose subtree just grew by one and whose balance is already set. It walks
     * up until a parent absorbs the growth or a rotation restores it.
     */
    void rebalanceInsert(TreeNode node)
    {
	// node represents the changed child
	// there are two cases --> L increased or R increased
	// case 1 --> L increased
	if(node.parent == null) return;
	TreeNode pre = node.parent;//this is parent node
	if(pre.left == node)
	{
	    // case 1
	    switch (pre.balance)
	    { 
		//this is a switch on parent balance
	    case -1:
		//old.balance==-1
		switch(node.balance)
		{
		case 1:
		    // new.balance==+1 
		    // rotate left then right
		    byte balc = pre.left.right.balance;
		    // The middle node's balance is read before the rotation moves it. It decides which
		    // outer child ends up lighter.
		    rotateLeftRight(pre);
		    pre.balance = 0;
		    switch(balc)
		    {
		    case -1:
			pre.left.balance = 0;
			pre.right.balance = 1;
			break;
		    case 0:
			pre.left.balance = 0;
			pre.right.balance = 0;
			break;
		    case 1:
			pre.left.balance = -1;
			pre.right.balance = 0;
			break;
		    }
		    break;
		case -1:
		    // new.balance==-1
		    // rotate right
		    rotateRight(pre);
		    pre.balance = 0;
		    pre.right.balance = 0;
		    break;
		}
		break;
	    // The parent was balanced, now leans left and has itself grown, so the check continues
	    // upward.
	    case 0:
		//old.balance==0
		pre.balance = -1;
		rebalanceInsert(pre);
		break;
	    case 1:
		//old.balance==+1
		// the height subtree doesn't increase on insertion
		// isolated subcase just reset the balance
		pre.balance = 0;
		break;
	    } // of switch of parent balance
	} // case1
	// case 2 --> R increases
	else if(pre.right == node)
	{
           switch (pre.balance) 
	   {
           case 1: //old.balance == 1
	      switch(node.balance)
	      {
              case -1: //node.balance == -1
		  byte balc = pre.right.left.balance;
                  rotateRightLeft(pre);
                  pre.balance = 0;
		  switch(balc)
		  {
                  case -1:
		      pre.right.balance = 1;
		      pre.left.balance = 0;
		      break;
                  case 0:
		      pre.right.balance = 0;
		      pre.left.balance = 0;
		      break;
                  case 1:
		      pre.right.balance = 0;
		      pre.left.balance = -1;
		      break;
		  }
                  break;
              case 1: //node.balance == 1
                  rotateLeft(pre);
                  pre.balance = 0;
                  pre.left.balance = 0;
                  break;
	      }
              break;
	   case 0: // i.e. old.balance == 0
	      pre.balance = 1;
	      rebalanceInsert(pre);
	      break;
	   case -1: // i.e. old.balance == -1
	       // perfect balance was restored no need to test anyhing
	       pre.balance = 0;
	       break;
	   }
	} // of case 2
    }

    public void remove(Object element)
    {
	TreeNode node = findNode(element);
	// An absent element leaves size unchanged.
	if(node != null)
	{
	    removeNode(node);
	    size--;
	}
    }
    
    /**
     * @param node
     */
    void removeNode(TreeNode node)
    {
	// height might have decreased,
	// so the balance has to be rechecked
	TreeNode par = node.parent;
	// leaf node
	if((node.left == null)&&(node.right == null))
	{
	    // root node
	    if(par == null)
	    {
		root = null;
	    }
	    else
	    {
		// height of the subtree had decreased
		// try to rebalance
		rebalanceRemove(node);
		// rotations may have moved the node to another parent
		if(node.parent.left == node)
		{
		    node.parent.left = null;
		}
		else
		{
		    node.parent.right = null;
		}
	    }
	}
	// exactly one child is non null
	else if((node.left == null)||(node.right == null))
	{
	    // A node with one child has only a leaf below it. The leaf's key moves up, and the node
	    // becomes a leaf one level shorter.
	    if(node.left != null)
	    { 
		node.key = node.left.key;
	    }
	    else
	    { 
		node.key = node.right.key;
	    }
	    node.left = node.right=null;
	    node.balance=0;
	    // height of the subtree had decreased
	    // try to rebalance
	    rebalanceRemove(node);
	}
	else
	{
	    // With two children, the smallest node on the right holds the next key and has no left
	    // child. After exchanging contents with it, that node is removed instead.
	    TreeNode successor = minNode(node.right);
	    swapValues(node, successor);
	    removeNode(successor);
	}
    }  
    //====================================
    // rebalanceRemove
    //====================================
    void rebalanceRemove(TreeNode node)
    {
	// case1:  L decreased
	if(node.parent == null) return;
	// Called after node's subtree got one shorter. A parent balance of 0 absorbs it; otherwise the
	// parent shortens too or needs a rotation.
	TreeNode pre = node.parent;
	if(pre.left == node)
	{
	    switch(pre.balance)
	    {
	    case -1:
		// set balance to zero
		pre.balance = 0;
		// recheck once again
		rebalanceRemove(pre);
		break;
	    case 0:
		// the height of the subtree does not change
		pre.balance = 1;
		break;
	    case 1:
		// old.balance == +1
		switch(pre.right.balance)
		{
		case -1:
		    byte balc = pre.right.left.balance;
		    rotateRightLeft(pre);
		    pre.balance = 0;
		    switch(balc)
		    {
		    case -1:
			pre.left.balance = 0;
			pre.right.balance = 1;
			break;
		    case 0:
			pre.right.balance = 0;
			break;
		    case 1:
			pre.left.balance = -1;
			pre.right.balance = 0;
			break;
		    }
		    // recheck once again
		    rebalanceRemove(pre);
		    break;
		// After this rotation the subtree keeps its height, so the walk stops here.
		case 0:
		    rotateLeft(pre);
		    pre.balance = -1;
		    pre.left.balance = 1;
		    break;
		case 1:
		    rotateLeft(pre);
		    pre.balance = 0;
		    pre.left.balance = 0;
		    // recheck once again
		    rebalanceRemove(pre);
		    break;
		}
	    } // of switch parent balance
	} // of if node left
	else if(pre.right == node)
	{
	    switch(pre.balance)
	    {
	    case -1:
		//old.balance==-1
		switch(pre.left.balance)
		{
		case -1:
		    rotateRight(pre);
		    pre.balance = 0;
		    pre.right.balance = 0;
		    rebalanceRemove(pre);
		    break;
		// The subtree keeps its height after this rotation, so there is no recheck.
		case 0:
		    rotateRight(pre);
		    pre.balance = 1;
		    pre.right.balance = -1;
		    break;
		case 1:
		    byte balc = pre.left.right.balance;
		    rotateLeftRight(pre);
		    pre.balance = 0;
		    switch(balc)
		    {
		    case -1:
			pre.right.balance = 1;
			pre.left.balance = 0;
			break;
		    case 0:
			pre.left.balance = 0;
			break;
		    case 1:
			pre.right.balance = 0;
			pre.left.balance = -1;
			break;
		    }
		    // recheck once again
		    rebalanceRemove(pre);
		    break;
		}
		break; // of balance switch parent = -1
	    case 0:
		pre.balance=-1;
		break;
	    case 1:
		pre.balance=0;
		// recheck once again
		rebalanceRemove(pre);
		break;
	    } // of switch balance parent
	} // of left or right else if
    }
    
    /**
     * Change the nodes before and after rotation around the parent 
     * left direction.
     */
    void rotateLeft(TreeNode parent) 
    { 
	// right son
	TreeNode rson = parent.right;
	// move the right son of the right son
	parent.setRight(rson.right);
	// move the left son of the right son
	rson.setRight(rson.left);
	// move the left son of the parent
	rson.setLeft(parent.left);
	// make new left as parent
	parent.setLeft(rson);
	// make right son content correspond to parent
	swapValues(parent, rson);
    }
    
    /**
     * Single rotation to the right around the parent.
     */
    void rotateRight(TreeNode parent) 
    { 
	// left son of parent
	TreeNode lson = parent.left;
	// move the left son of the left son
	parent.setLeft(lson.left);
	// move the right son of the left son
	lson.setLeft(lson.right);
	// move the right son of the parent 
	// to become the right son of the emerging parent
	lson.setRight(parent.right);
	// make parent's R as R
	parent.setRight(lson);
	// swap the content back
	swapValues(parent, lson);
    }

    /**
     * Use when right son has balance -1
     */
    void rotateRightLeft(TreeNode parent) 
    { 
	// Example: parent P has left child A and right child R, and R's left child L has children L1
	// and L2. Afterwards the top node holds L, its left child holds P over A and L1, and its right
	// child holds R over L2 and R's old right child.
	TreeNode rson = parent.right;
	// left sub of rson
	TreeNode lson = rson.left;
	rson.setLeft(lson.right);
	lson.setRight(lson.left);
	lson.setLeft(parent.left);
	parent.setLeft(lson);
	swapValues(parent, lson);
    }
    
    /**
     * Use when left son has balance +1
     */
    void rotateLeftRight(TreeNode parent) 
    { 
	// Mirror of rotateRightLeft: the left child's right child moves to the top, with the old
	// parent key going to the right.
	TreeNode lson = parent.left;
	// right son of the left son
	TreeNode rson = lson.right;
	lson.setRight(rson.left);
	rson.setLeft(rson.right);
	rson.setRight(parent.right);
	parent.setRight(rson);
	swapValues(parent, rson);
    }

}
