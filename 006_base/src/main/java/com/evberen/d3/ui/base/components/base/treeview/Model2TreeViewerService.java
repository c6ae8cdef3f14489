/*
 * Builds a JavaFX TreeItem tree mirroring a venue entity tree and keeps it in sync, keyed by
 * entity id in one map. Converting a root detaches any earlier root, adds items for faces of the
 * chosen creation origin, their children and every ancestor up to the root, then subscribes to
 * subtree changes. Change events add, remove or refresh items through the same map.
 */
package com.evberen.d3.ui.base.components.base.treeview;

import com.evberen.d3.model.project.venue.shell.Face;
import com.evberen.d3.model.project.venue.shell.base.AbstractVenueEntity;
import com.evberen.d3.model.project.venue.shell.base.Composite;
import com.evberen.d3.model.project.venue.shell.base.FaceCreationOrigin;
import com.evberen.d3.model.project.venue.shell.events.SubtreeChangedEventArgs;
import com.evberen.d3.model.project.venue.shell.events.SubtreeChangedListener;

import java.util.HashMap;
import java.util.Map;

import javafx.scene.control.TreeItem;

public class Model2TreeViewerService{
 
    private TreeItemProvider<AbstractVenueEntity> treeItemProvider;
    /**
     * Entity id to tree item, the only link between entities and items; addToParentItem looks
     * parents up here so it reuses them instead of creating duplicates.
     */
    private Map<Long, TreeItem<AbstractVenueEntity>> model2ItemMap;
    /**
     * Only faces whose creation origin is this exact value appear; null with the one-argument
     * constructor.
     */
    private FaceCreationOrigin faceOrigin;
    
    private AbstractVenueEntity rootEntity;
    private SubtreeChangedListener listener;
     
    public Model2TreeViewerService(TreeItemProvider<AbstractVenueEntity> treeItemProvider){
    	this(treeItemProvider, null);    	
    }
    
    public Model2TreeViewerService(TreeItemProvider<AbstractVenueEntity> treeItemProvider, FaceCreationOrigin faceCreationOrigin){
        this.treeItemProvider = treeItemProvider;
        faceOrigin = faceCreationOrigin;
        this.model2ItemMap = new HashMap<>();
	    
        //listening to modifications coming from model
	    listener = (SubtreeChangedEventArgs args) -> {
	    	AbstractVenueEntity source = args.getSource();
	    	AbstractVenueEntity element = args.getElement();
	    	
	    	// Added and removed events act on the element, changed events on the source; other
	    	// types are ignored.
	    	switch (args.getChangeType()) {
				case ADDED:
					addEntityItem(element);					
					break;
				case REMOVED:
		    		removeEntityItem(element);
					break;
				case CHANGED:
		    		itemChanged(source);
					break;
				default:
					break;
			}	    	
	    };
    }
 
    /**
     * All model <-> tree item mappings
     * @return map
     */
    public Map<Long, TreeItem<AbstractVenueEntity>> getModel2ItemMap() {
        return model2ItemMap;
    }
     
    /**
     * Generate a tree item from the specified model tree
     * @param rootEntity root of the model tree
     * @return root tree item
     */
    public TreeItem<AbstractVenueEntity> convertVenueRootToTreeItemRoot(AbstractVenueEntity rootEntity) {
    	// Unsubscribes from the previous root and clears the map, so items from an earlier
    	// conversion are not reused.
    	detach();
        this.rootEntity = rootEntity;
        TreeItem<AbstractVenueEntity> rootItem = treeItemProvider.createTreeItem(rootEntity);
        // Mapped before the walk so addToParentItem finds this item and the upward loop in
        // addFaceItem stops at it.
        model2ItemMap.put(rootEntity.getId(), rootItem);
        
        //add from given root entity the descendants
	    addEntityItem(rootEntity);
	   
	    rootEntity.addSubtreeChangedListener(listener);
	    
        return rootItem;
    }

    public void detach(){
	    if(rootEntity != null){
	    	rootEntity.removeSubtreeChangedListener(listener);
	    }
	    
        model2ItemMap.clear();    	
    }

 
    /**
     * A face is added with its children; an entity whose parent is a mapped face goes under that
     * face's item; any other composite is walked recursively. Anything else is ignored.
     */
    private void addEntityItem(AbstractVenueEntity entity){    	
    	if(entity instanceof Face){
    		addFaceItem((Face)entity);
    	}
    	else if(entity.getParent() instanceof Face && model2ItemMap.containsKey(entity.getParent().getId())){
    		TreeItem<AbstractVenueEntity> vertexItem = treeItemProvider.createTreeItem(entity);
    		model2ItemMap.put(entity.getId(), vertexItem);
    		addToParentItem(vertexItem);
    	}
    	else if(entity instanceof Composite<?>){
    		 @SuppressWarnings("unchecked")
			 Composite<AbstractVenueEntity> cmp = ((Composite<AbstractVenueEntity>)entity);
    		 for (AbstractVenueEntity childEntity : cmp.getChildren()){
    			 addEntityItem(childEntity);
    		 }
    	}
    }
 
    private void addFaceItem(Face face){
    	// Faces from another creation origin are skipped along with their children.
    	if(face.getCreationOrigin() != faceOrigin){
    		return;
    	}
    	
    	TreeItem<AbstractVenueEntity> faceItem = treeItemProvider.createTreeItem(face);
        model2ItemMap.put(face.getId(), faceItem);
        
	    //add children
	    face.getChildren().forEach((vertex) -> {
	        TreeItem<AbstractVenueEntity> vertexItem = treeItemProvider.createTreeItem(vertex);
	        model2ItemMap.put(vertex.getId(), vertexItem);
	        faceItem.getChildren().add(vertexItem);
	    });

	    //attach the face item to its parent items, going up until the root entity is reached
	    if(faceItem!=null){
	    	TreeItem<AbstractVenueEntity> parentItem = addToParentItem(faceItem);
	    
		    // Climbs ancestor by ancestor, creating missing parent items and linking each, until
		    // the item holding the root entity is reached; e.g. face F in group G in root R links
		    // F into G, then G into R.
		    while (parentItem.getValue() != rootEntity) {
		    	 parentItem = addToParentItem(parentItem);
	    	}	    	
	    }	    
    }
    
    /**
     * Adds TreeItem to parent TreeItem associated to model parent. 
     * The TreeItem of parent is created and added to the model-tree-map if it is not available.
     * The given TreeItem is then added in the parent TreeItem if not already there.
     * @param item
     * @return parent TreeItem
     */
    private TreeItem<AbstractVenueEntity> addToParentItem(TreeItem<AbstractVenueEntity> item){
    	 AbstractVenueEntity parentEntity = item.getValue().getParent();
    	 TreeItem<AbstractVenueEntity> parentItem = model2ItemMap.get(parentEntity.getId());    	 
    	 if(parentItem == null){
    		 parentItem = treeItemProvider.createTreeItem(parentEntity);
    		 model2ItemMap.put(parentEntity.getId(), parentItem);
    	 }
    	 
    	 // Keeps a parent already linked by an earlier face from gaining the same child twice.
    	 if (!parentItem.getChildren().contains(item)){
    		 parentItem.getChildren().add(item);    		 
    	 }
    	 
    	 return parentItem;
    }
    
    private void removeEntityItem(AbstractVenueEntity entity){
    	
    	TreeItem<AbstractVenueEntity> item = model2ItemMap.get(entity.getId());
    	if(item!=null){
    		// Removing the item from its parent drops the whole subtree from the view; the
    		// recursion below only cleans the map.
    		TreeItem<AbstractVenueEntity> parentItem = item.getParent();
    		if (parentItem != null){
    			parentItem.getChildren().remove(item);
    		}
    		
	    	if(entity instanceof Composite<?>){
	    		//remove all children from model2item map
	   		 	@SuppressWarnings("unchecked")
				Composite<AbstractVenueEntity> cmp = ((Composite<AbstractVenueEntity>)entity);
	   		 	for (AbstractVenueEntity child : cmp.getChildren()){
	   		 		removeEntityItem(child);	    			 
	   		 	}
	    	}
    	}
    	
    	model2ItemMap.remove(entity.getId());
    }
    
    private void itemChanged(AbstractVenueEntity source){
    	TreeItem<AbstractVenueEntity> item = model2ItemMap.get(source.getId());
    	// The item is null when the changed entity has no mapped item, and the provider receives
    	// it as is.
    	treeItemProvider.updateItem(source, item);
    }
    
   
}
