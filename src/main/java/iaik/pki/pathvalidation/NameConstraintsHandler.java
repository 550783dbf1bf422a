package iaik.pki.pathvalidation;

import iaik.asn1.structures.GeneralSubtree;
import iaik.logging.TransactionId;
import iaik.x509.V3Extension;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.NameConstraints;

class NameConstraintsHandler extends ExtensionHandler {

  public boolean handleExtension(ValidationStatus status,
      X509Certificate cert, V3Extension extension, TransactionId tid) throws ValidationException {
    if (extension == null){
      return true; // return if not present
    }
    log_.debug(tid, "Processing NameConstraints extension.",null);
    
    NameConstraints nameConsExt = (NameConstraints)extension;
    
    GeneralSubtree[] permittedSubTrees = nameConsExt.getPermittedSubtrees();
    GeneralSubtree[] excludedSubTrees = nameConsExt.getExcludedSubtrees();

    boolean critical = nameConsExt.isCritical();
    
    if (!critical){
      log_.warn(tid, "NameConstriants extension is not marked as critical. Processing anyway.", null);
    }
    
    if ((permittedSubTrees == null) && (excludedSubTrees == null)) {
      // the Name Constraints extension is there, but it is empty.
      // it is regarded as invalid
      log_.info(tid, "NameConstraintsExtension present, but empty.",null);
      return false;
    }
    else if (permittedSubTrees != null) {
      // add the permitted subtrees to the ValidationStatus
      if (!status.getPermittedSubtrees().updateTrees(permittedSubTrees, critical, tid))
        return false;
    }
    if (excludedSubTrees != null) {
      // add the excluded subtrees to the ValidationStatus
      if (!status.getExcludedSubtrees().updateTrees(excludedSubTrees, critical, tid))
        return false;
    }

    return true;
  }

  protected  NameConstraintsHandler(){
    super();
  }
}
