/*
 * Builds whole HTML documents for the note editor and the read-only note view, and turns note HTML
 * back into plain text. page joins a fixed stylesheet and script with the note body, adds a fresh
 * nonce tied to a Content-Security-Policy, and adds an optional title field and tag chips. The
 * script exposes functions that the native side evaluates, and it calls back through
 * window.Android. Password cards are generated here as HTML whose data-accounts attribute holds
 * escaped JSON with only titles, usernames and ciphers; the script parses that attribute to
 * reveal, edit, move or group accounts. escapeHtmlAttr and decodeHtmlEntities form an inverse pair
 * used for attributes, for migrating old cards and for plainNoteText, a hand-written tag scanner.
 */
package com.quavavio.app;

import java.security.SecureRandom;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The HTML side of notes: the rich editor page that XNotesRichEditor drives by JavaScript, the
 * read-only page, password cards and the text and entity helpers around them.
 */
final class XNotesEditorHtml {
    /**
     * Matched against the text right after '<': group 1 is "/" for a closing tag and group 2 is
     * the name. Text such as "< b" or "<!x" does not match, so plainNoteText keeps its '<' as a
     * literal.
     */
    private static final Pattern TAG_NAME = Pattern.compile("^(/?)([a-zA-Z][a-zA-Z0-9]*)");
    /**
     * Used with matches() on the whole lowercased name, so "p" and "pre" are blocks while "span"
     * or "b" are not; both opening and closing block tags end a line.
     */
    private static final Pattern BLOCK = Pattern.compile(
            "p|div|h[1-6]|li|ul|ol|blockquote|pre|tr|table|hr|section|article|header|footer|figure|figcaption|dd|dt");
    /**
     * Captures everything up to the next single quote, so data-accounts='[{"cipher":"x"}]' yields
     * [{"cipher":"x"}].
     */
    private static final Pattern SINGLE_QUOTED_ACCOUNTS = Pattern.compile("data-accounts='([^']*)'");
    private static final SecureRandom RANDOM = new SecureRandom();

    private XNotesEditorHtml() {}

    // The page's style and script; the script defines every function XNotesRichEditor evaluates.
    private static final String CSS = """
html{-webkit-text-size-adjust:100%}
body{margin:0;font:16px/1.5 Roboto,"Segoe UI",Arial,sans-serif;color:#1f2937;overflow-wrap:anywhere}
#noteTitle{display:block;box-sizing:border-box;width:100%;border:0;outline:0;background:transparent;padding:14px 18px 2px;
  font-family:inherit;font-size:22px;font-weight:700;color:#111827}
#noteTitle::placeholder,#editor.is-empty::before{color:#9ca3af}
#noteTags{padding:2px 18px 0}
#noteTags span{display:inline-block;margin:2px 6px 2px 0;padding:1px 9px;border-radius:10px;background:#efeaf8;color:#514184;font-size:13px}
#editor{position:relative;min-height:60vh;padding:12px 18px 24px;outline:0;white-space:pre-wrap;caret-color:#514184}
body.readonly #editor{min-height:0}
#editor.is-empty::before{content:attr(data-placeholder);position:absolute;pointer-events:none}
#editor img,#editor video{max-width:100%;height:auto;border-radius:10px}
#editor audio{width:100%}
.media{margin:6px 0}.media .n{font-size:13px;color:#6b7280}
.sel-img{outline:2px solid #514184}
a{color:#087bf2}
h1,h2,h3{line-height:1.25;margin:10px 0 4px}
blockquote{margin:8px 0;padding:4px 12px;border-left:4px solid #c4b5fd;background:#f7f5fc;color:#4b5563;border-radius:0 8px 8px 0}
.title-bar{margin:6px 0;padding:8px 12px;border-radius:10px;background:#514184;color:#fff;font-weight:700}
ul.checklist{list-style:none;padding-left:0}
ul.checklist>li{position:relative;padding-left:28px}
ul.checklist>li::before{content:'';position:absolute;left:2px;top:.3em;width:16px;height:16px;box-sizing:border-box;
  border:2px solid #514184;border-radius:4px;color:#fff;font-size:12px;line-height:12px;text-align:center}
ul.checklist[data-style="circle"]>li::before{border-radius:50%}
ul.checklist>li.done::before{content:'✓';background:#514184}
ul.checklist>li.done{color:#9ca3af;text-decoration:line-through}
.file{display:flex;align-items:center;gap:10px;margin:6px 0;padding:10px 12px;border:1px solid #e5e7eb;border-radius:12px;background:#f9fafb;white-space:normal}
.file .i{font-size:22px}.file .n{font-weight:600}.file .u{font-size:12px;color:#6b7280;word-break:break-all}
body[data-background="lined"]{background-image:linear-gradient(#e5e7eb 1px,transparent 1px);background-size:100% 24px}
body[data-background="grid"]{background-image:linear-gradient(#eef0f4 1px,transparent 1px),linear-gradient(90deg,#eef0f4 1px,transparent 1px);background-size:20px 20px}
body[data-background="dots"]{background-image:radial-gradient(#d1d5db 1px,transparent 1px);background-size:16px 16px}
.credential-card{margin:8px 0;padding:10px 12px;border:1px solid #e4dcf5;border-radius:14px;background:#faf8ff;white-space:normal;
  -webkit-user-select:none;user-select:none}
.cred-group{display:none;align-items:center;gap:8px;margin-bottom:6px;color:#514184;font-size:12px;font-weight:700;letter-spacing:.04em;text-transform:uppercase}
.credential-card.cred-first:not(.cred-nogroup) .cred-group{display:flex}
.cred-group-name{flex:1}
.cred-head{display:flex;flex-wrap:wrap;align-items:baseline;gap:8px}
.cred-title{font-weight:700}
.cred-row{margin-top:6px;padding-top:6px;border-top:1px solid #eee9f7}
.cred-entry{color:#4b5563;font-size:13px;font-weight:600}
.cred-line{display:flex;align-items:center;gap:8px;min-height:32px}
.cred-user,.cred-pass{flex:1;font-family:monospace;overflow-wrap:anywhere}
.cred-user::before,.cred-pass::before{display:block;font:11px Roboto,Arial,sans-serif;color:#6b7280}
.cred-user::before{content:'Username'}.cred-pass::before{content:'Password'}
.cred-user:empty::after{content:'-'}.cred-pass:not(.revealed)::after{content:'••••••••'}
.cred-notes{margin-top:6px;color:#4b5563;font-size:13px;white-space:pre-wrap}
.cred-btn{display:inline-block;padding:4px 10px;border-radius:14px;background:#efeaf8;color:#514184;font-size:13px;font-weight:600;cursor:pointer}
.cred-url.cred-btn{padding:0;background:none;color:#087bf2;font-weight:400}
[data-act="copy-user"]::after,[data-act="copy-pass"]::after{content:'Copy'}
[data-act="reveal"]::after{content:'Show'}[data-act="reveal"].revealed::after{content:'Hide'}
[data-act="edit"]::after{content:'Edit'}[data-act="move"]::after{content:'Move'}[data-act="delete"]::after{content:'Delete'}
[data-act="add"]::after{content:'+'}[data-act="group"]::after{content:'⋯'}
[data-act="delete"]{background:#fdecea;color:#b42318}
body.readonly .cred-edit-only,body.nobridge .cred-btn:not(.cred-url){display:none}
""";

    /**
     * Toolbar actions first restore the saved selection, because taps on native controls can move
     * it; beginToolbarSelection sets selectionLocked so selectionchange stops overwriting
     * savedRange. getEditorHtml works on a clone: it empties .cred-pass, drops script and style
     * elements, on* attributes and transient classes, returns '' for blank content and writes line
     * breaks as entities. Credential functions find an account by its cipher in a card's
     * data-accounts JSON and treat row i as account i. normalizeCredentialGroups moves cards of
     * the same group, ignoring case, next to that group's first card. A revealed password hides
     * itself after 30000 ms, and without window.Android the body gets the nobridge class.
     */
    private static final String JS = """
var editor=document.getElementById('editor'),titleEl=document.getElementById('noteTitle');
var savedRange=null,selectionLocked=false,selectedImage=null,manualKeyboard=false;
function each(list,fn){Array.prototype.forEach.call(list,fn);}
function bridge(name){var a=window.Android;if(!a||typeof a[name]!=='function')return undefined;
  try{return a[name].apply(a,Array.prototype.slice.call(arguments,1));}catch(e){return undefined;}}
function isReadOnly(){return document.body.classList.contains('readonly');}
function occlusion(){return parseInt(editor.getAttribute('data-bottom-occlusion')||'0',10)||0;}
function updateEmpty(){editor.classList.toggle('is-empty',!editor.textContent.replace(/[\\s\\u200b]/g,'')
  &&!editor.querySelector('img,video,audio,hr,.file,.media,.credential-card'));}
function notifyChange(){updateEmpty();bridge('onTextChanged',editor.innerText||'');}
function rangeInEditor(r){return !!r&&editor.contains(r.commonAncestorContainer);}
function currentRange(){var s=window.getSelection();return s&&s.rangeCount&&rangeInEditor(s.getRangeAt(0))?s.getRangeAt(0):null;}
function saveSelection(){var r=currentRange();if(r)savedRange=r.cloneRange();return !!savedRange;}
function setRange(r){var s=window.getSelection();s.removeAllRanges();s.addRange(r);savedRange=r.cloneRange();}
function endRange(){var r=document.createRange();r.selectNodeContents(editor);r.collapse(false);return r;}
function restoreSelection(){if(document.activeElement!==editor)editor.focus({preventScroll:true});
  var r=currentRange();if(r&&!selectionLocked)return r;
  r=rangeInEditor(savedRange)?savedRange:(r||endRange());setRange(r);return currentRange()||r;}
function blockOf(r){var n=r?r.startContainer:null;while(n&&n!==editor){
  if(n.nodeType===1&&/^(P|DIV|H[1-6]|BLOCKQUOTE|PRE|LI)$/.test(n.nodeName))return n;n=n.parentNode;}return null;}
function closestIn(r,sel){if(!r)return null;var n=r.startContainer;if(n.nodeType!==1)n=n.parentNode;
  var el=n&&n.closest?n.closest(sel):null;return el&&el!==editor&&editor.contains(el)?el:null;}
function ensureBlock(){var b=blockOf(currentRange());if(!b){document.execCommand('formatBlock',false,'div');b=blockOf(currentRange());}return b;}
function runEditorToolAction(fn){if(isReadOnly())return false;try{restoreSelection();fn();}catch(e){console.error(e);}
  saveSelection();notifyChange();return true;}
function cmd(c,v){if(c==='formatBlock'&&v){var b=blockOf(currentRange());
  if(b&&b.nodeName.toLowerCase()===String(v).replace(/[<>]/g,'').toLowerCase())v='div';}
  return document.execCommand(c,false,v||null);}
function toggleTitleBar(){var bar=closestIn(currentRange(),'.title-bar');
  if(bar){bar.classList.remove('title-bar');if(!bar.className)bar.removeAttribute('class');return;}
  var b=ensureBlock();if(b&&b.nodeName!=='LI')b.classList.add('title-bar');}
function bulletList(){var ul=closestIn(currentRange(),'ul');
  if(ul&&ul.classList.contains('checklist')){ul.classList.remove('checklist');ul.removeAttribute('data-style');return;}
  document.execCommand('insertUnorderedList');}
function numberedList(){document.execCommand('insertOrderedList');}
function checkList(style){style=style||'checkbox';var ul=closestIn(currentRange(),'ul');
  if(ul&&ul.classList.contains('checklist')){if((ul.getAttribute('data-style')||'checkbox')===style)document.execCommand('insertUnorderedList');
    else ul.setAttribute('data-style',style);return;}
  if(!ul){document.execCommand('insertUnorderedList');ul=closestIn(currentRange(),'ul');}
  if(ul){ul.classList.add('checklist');ul.setAttribute('data-style',style);}}
function withCss(fn){document.execCommand('styleWithCSS',false,true);try{fn();}finally{document.execCommand('styleWithCSS',false,false);}}
function setTextColor(c){withCss(function(){document.execCommand('foreColor',false,c);});}
function applyHighlight(c){withCss(function(){document.execCommand('hiliteColor',false,c||'transparent');});}
function setFontSizePx(px){px=Math.max(8,Math.min(72,parseInt(px,10)||16));var r=currentRange();if(!r)return;
  if(r.collapsed){var b=ensureBlock();if(b)b.style.fontSize=px+'px';return;}
  document.execCommand('styleWithCSS',false,false);document.execCommand('fontSize',false,'7');
  var spans=[];each(editor.querySelectorAll('font[size="7"]'),function(f){var s=document.createElement('span');
    s.style.fontSize=px+'px';while(f.firstChild)s.appendChild(f.firstChild);f.parentNode.replaceChild(s,f);
    each(s.querySelectorAll('[style]'),function(e){e.style.fontSize='';});spans.push(s);});
  if(spans.length){r=document.createRange();r.setStartBefore(spans[0]);r.setEndAfter(spans[spans.length-1]);setRange(r);}}
function changeFontSize(step){var r=currentRange(),n=r?r.startContainer:editor;if(n.nodeType!==1)n=n.parentNode;
  setFontSizePx(Math.round((parseFloat(getComputedStyle(n).fontSize)||16)+2*(parseInt(step,10)||0)));}
function setFontFamily(f){var r=currentRange();if(r&&r.collapsed){var b=ensureBlock();if(b)b.style.fontFamily=f||'';}
  else document.execCommand('fontName',false,f);}
function setBlockTag(tag){tag=String(tag||'div').toLowerCase();if(/^(p|div|h[1-6]|blockquote|pre)$/.test(tag))cmd('formatBlock',tag);}
function normalText(){var b=blockOf(currentRange());
  if(b&&b.nodeName!=='LI'){b.style.fontSize='';b.classList.remove('title-bar');if(!b.className)b.removeAttribute('class');}
  if(b&&/^(H[1-6]|PRE|BLOCKQUOTE|P)$/.test(b.nodeName))document.execCommand('formatBlock',false,'div');}
function clearFormatting(){document.execCommand('removeFormat');document.execCommand('unlink');normalText();
  var b=blockOf(currentRange());if(b&&b.getAttribute('style')!==null&&!b.getAttribute('style'))b.removeAttribute('style');}
function selectAllEditor(){var r=document.createRange();r.selectNodeContents(editor);editor.focus({preventScroll:true});setRange(r);}
function unselectAllEditor(){var r=currentRange()||(rangeInEditor(savedRange)?savedRange:null);selectionLocked=false;selectImage(null);
  if(r){r=r.cloneRange();r.collapse(false);setRange(r);}}
function setBackground(name){document.body.setAttribute('data-background',name||'');}
function setBackgroundColor(color){document.body.style.backgroundColor=color||'';}
function beginToolbarSelection(){saveSelection();selectionLocked=true;return true;}
function endToolbarSelection(){selectionLocked=false;return true;}
function rangeRect(r){if(!r)return null;var rs=r.getClientRects(),rect=rs.length?rs[rs.length-1]:r.getBoundingClientRect();
  if(!rect||(!rect.top&&!rect.bottom&&!rect.height)){var n=r.startContainer;if(n.nodeType!==1)n=n.parentNode;rect=n.getBoundingClientRect();}
  return rect;}
function positionCaretAboveBottom(px){var rect=rangeRect(currentRange()||savedRange);if(!rect)return false;
  var limit=window.innerHeight-(parseInt(px,10)||0)-24;if(rect.bottom>limit)window.scrollBy(0,rect.bottom-limit);
  else if(rect.top<8)window.scrollBy(0,rect.top-8);return true;}
function keepSavedSelectionVisible(){return positionCaretAboveBottom(occlusion());}
function keepCurrentSelectionNearTop(){var rect=rangeRect(currentRange()||savedRange);if(rect)window.scrollBy(0,rect.top-72);return !!rect;}
function setEditorBottomOcclusion(px,animate){px=Math.max(0,parseInt(px,10)||0);editor.setAttribute('data-bottom-occlusion',String(px));
  editor.style.scrollPaddingBottom=(px+8)+'px';document.body.style.paddingBottom=px+'px';
  if(document.activeElement===editor)positionCaretAboveBottom(px);}
function setManualKeyboardMode(on){manualKeyboard=!!on;editor.setAttribute('inputmode',manualKeyboard?'text':'none');
  if(manualKeyboard&&!isReadOnly()){editor.focus({preventScroll:true});if(rangeInEditor(savedRange))setRange(savedRange);}}
function setEditorImeVisible(v){document.body.classList.toggle('ime-visible',!!v);if(v)revealCaretAfterIme();}
function revealCaretAfterIme(){if(document.activeElement===editor)positionCaretAboveBottom(occlusion());}
function insertQuoteBlock(){var q=closestIn(currentRange(),'blockquote');if(!q){document.execCommand('formatBlock',false,'blockquote');return;}
  var d=document.createElement('div');while(q.firstChild)d.appendChild(q.firstChild);q.parentNode.replaceChild(d,q);
  var r=document.createRange();r.selectNodeContents(d);r.collapse(false);setRange(r);}
function selectImage(img){if(selectedImage){selectedImage.classList.remove('sel-img');if(!selectedImage.className)selectedImage.removeAttribute('class');}
  selectedImage=img;if(img)img.classList.add('sel-img');}
function resizeSelectedImage(p){var img=selectedImage&&editor.contains(selectedImage)?selectedImage:null,r=currentRange();
  if(!img&&r)each(editor.querySelectorAll('img'),function(i){if(!img&&r.intersectsNode(i))img=i;});
  if(img){img.style.width=Math.max(10,Math.min(100,parseInt(p,10)||100))+'%';img.style.height='auto';}}
function insertText(text){if(isReadOnly())return;restoreSelection();text=String(text==null?'':text);
  if(!document.execCommand('insertText',false,text)){var r=restoreSelection(),t=document.createTextNode(text);
    r.deleteContents();r.insertNode(t);r=document.createRange();r.setStartAfter(t);r.collapse(true);setRange(r);}
  saveSelection();notifyChange();}
function topChild(n){while(n&&n.parentNode!==editor)n=n.parentNode;return n;}
function insertHtml(html){if(isReadOnly())return;var r=restoreSelection();
  var t=document.createElement('template');t.innerHTML=String(html==null?'':html);var last=t.content.lastChild;
  var box=closestIn(r,'.credential-card,.file,.media'),top=topChild(r.startContainer);
  var block=Array.prototype.some.call(t.content.childNodes,function(n){return /^(DIV|P|UL|OL|H[1-6]|BLOCKQUOTE|PRE|TABLE|HR)$/.test(n.nodeName);});
  if(block&&top){r=document.createRange();
    if(top.nodeType===1&&!top.textContent.trim()&&!top.querySelector('img,video,audio,.credential-card,.file,.media')){r.selectNode(top);}
    else{r.setStartAfter(top);r.collapse(true);}}
  else if(box){r=document.createRange();r.setStartAfter(box);r.collapse(true);}
  r.deleteContents();r.insertNode(t.content);
  if(last&&last.parentNode){r=document.createRange();
    if(last.nodeType===1&&last.getAttribute('contenteditable')!=='false'&&/^(DIV|P)$/.test(last.nodeName)){r.selectNodeContents(last);r.collapse(true);}
    else{r.setStartAfter(last);r.collapse(true);}setRange(r);}
  notifyChange();}
var KEEP=/^(B|STRONG|I|EM|U|S|STRIKE|DEL|SUB|SUP|A|P|DIV|SPAN|BR|UL|OL|LI|H[1-6]|BLOCKQUOTE|PRE|CODE|IMG|HR|TABLE|THEAD|TBODY|TR|TD|TH|FONT)$/;
var DROP=/^(SCRIPT|STYLE|META|LINK|TITLE|HEAD|IFRAME|FRAME|OBJECT|EMBED|FORM|INPUT|BUTTON|TEXTAREA|SELECT|SVG|MATH|NOSCRIPT|TEMPLATE|CANVAS)$/;
var KEEP_STYLE=['color','background-color','font-weight','font-style','text-decoration','text-align'];
function cleanNode(node){each(Array.prototype.slice.call(node.childNodes),function(n){
  if(n.nodeType===3){if(!(n.parentNode.closest&&n.parentNode.closest('pre')))n.nodeValue=n.nodeValue.replace(/[\\r\\n\\t]+/g,' ');return;}
  if(n.nodeType!==1||DROP.test(n.nodeName)){n.parentNode.removeChild(n);return;}
  cleanNode(n);
  if(!KEEP.test(n.nodeName)){while(n.firstChild)n.parentNode.insertBefore(n.firstChild,n);n.parentNode.removeChild(n);return;}
  each(Array.prototype.slice.call(n.attributes),function(a){var name=a.name.toLowerCase(),v=a.value;
    var ok=(name==='href'&&n.nodeName==='A')||(name==='src'&&n.nodeName==='IMG')||name==='alt'||name==='colspan'
      ||name==='rowspan'||(name==='color'&&n.nodeName==='FONT')||name==='style';
    if(ok&&(name==='href'||name==='src')&&/^\\s*(javascript|vbscript|data:text)/i.test(v))ok=false;
    if(!ok){n.removeAttribute(a.name);return;}
    if(name==='style'){var out=[];KEEP_STYLE.forEach(function(p){var pv=n.style.getPropertyValue(p);if(pv)out.push(p+':'+pv);});
      if(out.length)n.setAttribute('style',out.join(';'));else n.removeAttribute('style');}});});}
function cleanPasteHtml(html){html=String(html==null?'':html);
  var m=/<!--StartFragment-->([\\s\\S]*?)<!--EndFragment-->/i.exec(html)||/<body[^>]*>([\\s\\S]*)<\\/body>/i.exec(html);
  var t=document.createElement('template');t.innerHTML=m?m[1]:html;cleanNode(t.content);return t.innerHTML;}
function insertMediaAttachment(uri,name,mime){if(isReadOnly())return;mime=String(mime||'');
  var kind=/^video\\//.test(mime)?'video':/^audio\\//.test(mime)?'audio':'img';
  var box=document.createElement('div');box.className='media';box.setAttribute('contenteditable','false');
  box.setAttribute('data-uri',uri);box.setAttribute('data-name',name||'');
  var el=document.createElement(kind);el.setAttribute('src',uri);
  if(kind==='img')el.setAttribute('alt',name||'');else{el.setAttribute('controls','');el.setAttribute('preload','metadata');}
  box.appendChild(el);
  if(kind==='audio'){var n=document.createElement('div');n.className='n';n.textContent=name||'';box.appendChild(n);}
  insertHtml(box.outerHTML+'<div><br></div>');}
function getEditorHtml(){var c=editor.cloneNode(true);
  each(c.querySelectorAll('.cred-pass'),function(p){p.textContent='';});
  each(c.querySelectorAll('script,style'),function(e){e.parentNode.removeChild(e);});
  each(c.querySelectorAll('*'),function(e){each(Array.prototype.slice.call(e.attributes),function(a){if(/^on/i.test(a.name))e.removeAttribute(a.name);});});
  each(c.querySelectorAll('.revealed,.sel-img'),function(e){e.classList.remove('revealed');e.classList.remove('sel-img');
    if(!e.className)e.removeAttribute('class');});
  var h=c.innerHTML;if(/^(\\s|<br>|<div><br><\\/div>)*$/.test(h))return '';
  return h.replace(/\\r\\n|\\r|\\n/g,'&#10;').replace(/\\u2028/g,'&#8232;').replace(/\\u2029/g,'&#8233;');}
function setNoteReadOnly(v){v=!!v;document.body.classList.toggle('readonly',v);editor.setAttribute('contenteditable',v?'false':'true');
  if(titleEl)titleEl.readOnly=v;if(v){selectionLocked=false;selectImage(null);editor.blur();}}
function credCards(){return Array.prototype.slice.call(editor.querySelectorAll('.credential-card'));}
function credAccounts(c){try{var a=JSON.parse(c.getAttribute('data-accounts')||'[]');return Array.isArray(a)?a:[];}catch(e){return [];}}
function findCredential(id){var cs=credCards();for(var i=0;i<cs.length;i++){var a=credAccounts(cs[i]);
  for(var j=0;j<a.length;j++)if(a[j]&&a[j].cipher===id)return {card:cs[i],index:j,accounts:a};}return null;}
function sameGroup(a,b){return String(a||'').trim().toLowerCase()===String(b||'').trim().toLowerCase();}
function cardFromHtml(html){var t=document.createElement('template');t.innerHTML=html||'';return t.content.querySelector('.credential-card');}
function removeCard(c){var n=c.nextSibling;if(n&&n.nodeName==='DIV'&&n.innerHTML==='<br>')n.parentNode.removeChild(n);c.parentNode.removeChild(c);}
function insertCredentialHtml(html){if(isReadOnly()||!cardFromHtml(html))return false;insertHtml(html+'<div><br></div>');
  normalizeCredentialGroups();notifyChange();return true;}
function updateCredentialCard(id,html){var f=findCredential(id),nc=cardFromHtml(html);if(!f||!nc)return false;
  var na=credAccounts(nc),newRow=nc.querySelector('.cred-row');
  if(f.accounts.length>1&&na.length===1&&newRow){var prev=f.accounts[f.index]||{},oldRows=f.card.querySelector('.cred-rows');
    if(!na[0].title&&prev.title){na[0].title=prev.title;var ent=oldRows.children[f.index].querySelector('.cred-entry');
      if(ent)newRow.insertBefore(ent.cloneNode(true),newRow.firstChild);}
    f.accounts[f.index]=na[0];var rows=oldRows.cloneNode(true);rows.replaceChild(newRow,rows.children[f.index]);
    nc.replaceChild(rows,nc.querySelector('.cred-rows'));nc.setAttribute('data-accounts',JSON.stringify(f.accounts));}
  var notes=f.card.querySelector('.cred-notes');if(notes&&!nc.querySelector('.cred-notes'))nc.appendChild(notes.cloneNode(true));
  f.card.parentNode.replaceChild(nc,f.card);normalizeCredentialGroups();notifyChange();return true;}
function removeCredentialCard(id){var f=findCredential(id);if(!f)return false;
  if(f.accounts.length>1){f.accounts.splice(f.index,1);var row=f.card.querySelectorAll('.cred-row')[f.index];
    if(row)row.parentNode.removeChild(row);f.card.setAttribute('data-accounts',JSON.stringify(f.accounts));}
  else removeCard(f.card);
  normalizeCredentialGroups();notifyChange();return true;}
function renameCredentialGroup(oldName,newName){var hit=false;newName=String(newName||'').trim();
  credCards().forEach(function(c){if(sameGroup(c.getAttribute('data-group-name'),oldName)){c.setAttribute('data-group-name',newName);hit=true;}});
  normalizeCredentialGroups();if(hit)notifyChange();return hit;}
function deleteCredentialGroup(name){var hit=false;if(!String(name||'').trim())return false;
  credCards().forEach(function(c){if(sameGroup(c.getAttribute('data-group-name'),name)){removeCard(c);hit=true;}});
  normalizeCredentialGroups();if(hit)notifyChange();return hit;}
function normalizeCredentialGroups(){var last={};credCards().forEach(function(c){
  var g=(c.getAttribute('data-group-name')||'').trim(),k=g.toLowerCase(),prev=g?last[k]:null;
  c.setAttribute('data-group-name',g);var label=c.querySelector('.cred-group-name');if(label)label.textContent=g;
  if(prev){if(prev.nextElementSibling!==c)prev.parentNode.insertBefore(c,prev.nextSibling);c.classList.remove('cred-first');}
  else c.classList.add('cred-first');
  c.classList.toggle('cred-nogroup',!g);if(g)last[k]=c;});return true;}
function hidePassword(p){p.textContent='';p.classList.remove('revealed');
  var b=p.parentNode&&p.parentNode.querySelector('[data-act="reveal"]');if(b)b.classList.remove('revealed');}
function credentialAction(card,btn){var act=btn.getAttribute('data-act');
  if(isReadOnly()&&/^(edit|move|delete|add|group)$/.test(act))return;
  var rows=Array.prototype.slice.call(card.querySelectorAll('.cred-row')),row=btn.closest('.cred-row'),i=row?rows.indexOf(row):0;
  var acc=credAccounts(card)[i]||{},title=card.getAttribute('data-title')||'',url=card.getAttribute('data-url')||'';
  var group=card.getAttribute('data-group-name')||'',user=acc.username||'',cipher=acc.cipher||'';
  if(act==='reveal'){var p=row&&row.querySelector('.cred-pass');if(!p)return;
    if(p.classList.contains('revealed')){hidePassword(p);return;}
    var plain=bridge('revealCredentialPassword',cipher);if(!plain)return;
    p.textContent=plain;p.classList.add('revealed');btn.classList.add('revealed');
    clearTimeout(p.hideTimer);p.hideTimer=setTimeout(function(){hidePassword(p);},30000);}
  else if(act==='copy-user')bridge('copyCredentialText',user);
  else if(act==='copy-pass')bridge('copyCredentialPassword',cipher);
  else if(act==='open')bridge('openCredentialWebsite',url);
  else if(act==='edit')bridge('editCredential',cipher,title,user,'',url,group);
  else if(act==='move')bridge('moveCredential',cipher,title,user,'',url,group,'');
  else if(act==='delete')bridge('deleteCredential',cipher);
  else if(act==='add')bridge('addCredentialToGroup',group);
  else if(act==='group')bridge('showCredentialGroupOptions',group);}
function attachmentUri(el){var u=el.getAttribute('data-uri')||el.getAttribute('src');if(u)return u;
  var m=el.querySelector('img,video,audio');if(m&&m.getAttribute('src'))return m.getAttribute('src');
  var t=el.querySelector('.u');if(!t)return '';var s=t.textContent,i=s.indexOf('\\u2022');return (i>=0?s.slice(i+1):s).trim();}
document.addEventListener('click',function(e){var t=e.target;if(!t||!t.closest)return;
  var card=t.closest('.credential-card'),btn=t.closest('[data-act]');
  if(card&&btn){e.preventDefault();credentialAction(card,btn);return;}
  var att=t.closest('.file,.media')||(t.nodeName==='IMG'?t:null);
  if(att&&isReadOnly()){var u=attachmentUri(att);if(u){e.preventDefault();bridge('openNoteAttachment',u);}return;}
  if(t.nodeName==='IMG'&&editor.contains(t)){selectImage(t);return;}selectImage(null);
  var li=t.closest('ul.checklist>li');
  if(li&&!isReadOnly()&&e.clientX-li.getBoundingClientRect().left<28){li.classList.toggle('done');
    if(!li.className)li.removeAttribute('class');notifyChange();}});
document.addEventListener('selectionchange',function(){if(!selectionLocked)saveSelection();});
editor.addEventListener('input',notifyChange);
editor.addEventListener('paste',function(e){if(isReadOnly())return;
  if(bridge('pasteMediaFromClipboard')===true){e.preventDefault();return;}
  var h=e.clipboardData&&e.clipboardData.getData('text/html');if(h){e.preventDefault();insertHtml(cleanPasteHtml(h));}});
if(titleEl){titleEl.addEventListener('input',function(){bridge('onTitleChanged',titleEl.value);});
  titleEl.addEventListener('focus',function(){bridge('onTitleFocusChanged',true);});
  titleEl.addEventListener('blur',function(){bridge('onTitleFocusChanged',false);});
  titleEl.addEventListener('keydown',function(e){if(e.key==='Enter'){e.preventDefault();editor.focus();}});}
if(!window.Android)document.body.classList.add('nobridge');
updateEmpty();normalizeCredentialGroups();
""";

    /**
     * The full editor page. A null or empty title means no title field (the task and diary pages
     * pass "" and keep their own title), any other title gives a #noteTitle input holding it.
     * subtitle is the empty editor's placeholder, tags (comma or space separated) show as chips,
     * toolbarBottomSpace is the bottom space in CSS px that a toolbar covers.
     */
    static String editorPageHtml(String html, String title, String subtitle, String tags,
                                 boolean readOnly, int toolbarBottomSpace) {
        // A negative toolbar space is clamped to 0, which leaves out the body padding entirely.
        return page(html, title, subtitle, tags, readOnly, Math.max(0, toolbarBottomSpace));
    }

    /** The same page without title, read-only; attachments open through Android.openNoteAttachment when that bridge exists. */
    static String readOnlyNoteHtml(String html) {
        // No title, tags or placeholder, and a bottom space of 0.
        return page(html, null, "", "", true, 0);
    }

    private static String page(String html, String title, String subtitle, String tags,
                               boolean readOnly, int bottom) {
        // 12 random bytes give a 24-character hex nonce that is new for every page; only the
        // script tag that carries it matches the script-src rule. Masking with 0xff makes a byte
        // of -1 print as "ff" rather than a sign-extended value.
        byte[] bytes = new byte[12];
        RANDOM.nextBytes(bytes);
        StringBuilder nonce = new StringBuilder();
        for (byte b : bytes) nonce.append(String.format(Locale.US, "%02x", b & 0xff));
        // The capacity covers the stylesheet, the script and the body plus 1024 characters for the
        // surrounding markup, so the builder rarely has to grow.
        StringBuilder b = new StringBuilder(CSS.length() + JS.length() + (html == null ? 0 : html.length()) + 1024);
        b.append("<!DOCTYPE html><html><head><meta charset=\"utf-8\">")
                .append("<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">")
                // Only the page's own script runs: scripts and handlers inside note HTML are refused.
                .append("<meta http-equiv=\"Content-Security-Policy\" content=\"script-src 'nonce-").append(nonce)
                .append("'; object-src 'none'; base-uri 'none'\">")
                .append("<style>").append(CSS).append("</style></head><body")
                .append(readOnly ? " class=\"readonly\"" : "")
                .append(bottom > 0 ? " style=\"padding-bottom:" + bottom + "px\"" : "").append('>');
        // The title is escaped into the value attribute, so quotes or '<' in a title cannot end
        // the input tag.
        if (title != null && !title.isEmpty()) {
            b.append("<input id=\"noteTitle\" type=\"text\" autocomplete=\"off\" placeholder=\"Title\" value=\"")
                    .append(escapeHtmlAttr(title)).append('"').append(readOnly ? " readonly" : "").append('>');
        }
        StringBuilder chips = new StringBuilder();
        // Tags split on runs of commas and whitespace, and leading '#' signs are removed: "#work,
        // home  ##x" gives the chips #work, #home and #x. Empty pieces, such as the one a leading
        // separator makes, are skipped, and null tags give no chips.
        for (String tag : (tags == null ? "" : tags).split("[,\\s]+")) {
            String clean = tag.replaceFirst("^#+", "");
            if (!clean.isEmpty()) chips.append("<span>#").append(escapeHtmlAttr(clean)).append("</span>");
        }
        if (chips.length() > 0) b.append("<div id=\"noteTags\">").append(chips).append("</div>");
        // The boolean appends as "true" or "false" for contenteditable. With a bottom of 56,
        // scroll padding is 64px. The note body is inserted as it is after legacy card migration,
        // not escaped.
        b.append("<div id=\"editor\" contenteditable=\"").append(!readOnly).append("\" spellcheck=\"true\" data-placeholder=\"")
                .append(escapeHtmlAttr(subtitle)).append("\" data-bottom-occlusion=\"").append(bottom)
                .append("\" style=\"scroll-padding-bottom:").append(bottom + 8).append("px\">")
                .append(migrateLegacyCredentialCards(html)).append("</div><script nonce=\"").append(nonce).append("\">")
                .append(JS).append("</script></body></html>");
        return b.toString();
    }

    /** A one-account card: the account's password is only the CredentialCrypto payload secretId. */
    static String credentialCardHtml(String title, String websiteUrl, String username, String secretId,
                                     String credentialGroup) {
        // The card holds a single account with no entry title and no notes.
        return cardHtml(title, websiteUrl, credentialGroup,
                new JSONArray().put(account(username, secretId, "")), "");
    }

    /**
     * A card with one account per entry of secretIds: a payload string (with the given username)
     * or an account object {title, username, cipher}; notes show under the accounts.
     */
    static String credentialCardHtml(String title, String websiteUrl, String username, JSONArray secretIds,
                                     String credentialGroup, String notes) {
        return cardHtml(title, websiteUrl, credentialGroup, accounts(username, secretIds, null), notes);
    }

    /** As above, entryTitles naming the accounts in order. */
    static String credentialCardHtml(String title, String websiteUrl, String username, JSONArray secretIds,
                                     String credentialGroup, JSONArray entryTitles) {
        // entryTitles[i] names account i; a missing or null entry leaves that account untitled.
        return cardHtml(title, websiteUrl, credentialGroup, accounts(username, secretIds, entryTitles), "");
    }

    private static JSONObject account(String username, String cipher, String entryTitle) {
        JSONObject account = new JSONObject();
        try {
            // The "title" key is left out for a blank entry title. The username is trimmed but the
            // cipher is stored unchanged, and null becomes "". The put calls sit in a try block,
            // so a JSONException from them is ignored and the partly filled object is returned.
            if (entryTitle != null && !entryTitle.trim().isEmpty()) account.put("title", entryTitle.trim());
            account.put("username", username == null ? "" : username.trim());
            account.put("cipher", cipher == null ? "" : cipher);
        } catch (JSONException ignored) {
        }
        return account;
    }

    /** Only title, username and cipher are kept, so no plain password reaches the card. */
    private static JSONArray accounts(String username, JSONArray secrets, JSONArray entryTitles) {
        JSONArray out = new JSONArray();
        // A null secrets array gives an empty array. Example: username "al", titles ["Work"] and
        // secrets ["c1", {"username":"bob","cipher":"c2"}] give {title:"Work", username:"al",
        // cipher:"c1"} and {username:"bob", cipher:"c2"}. Index 1 has no title, because isNull is
        // true for an index past the end.
        for (int i = 0; secrets != null && i < secrets.length(); i++) {
            String entryTitle = entryTitles == null || entryTitles.isNull(i) ? "" : entryTitles.optString(i, "");
            JSONObject given = secrets.optJSONObject(i);
            if (given == null) out.put(account(username, secrets.optString(i, ""), entryTitle));
            else out.put(account(given.optString("username", username), given.optString("cipher", ""),
                    given.optString("title", entryTitle)));
        }
        return out;
    }

    private static String cardHtml(String title, String url, String group, JSONArray accounts, String notes) {
        String t = title == null ? "" : title.trim(), u = url == null ? "" : url.trim();
        String g = group == null ? "" : group.trim(), n = notes == null ? "" : notes.trim();
        // Every value is escaped before it enters an attribute or text, including the JSON, which
        // the script reads back with JSON.parse after the browser decodes the attribute. The order
        // .cred-group, .cred-head, .cred-rows and then .cred-notes is the one the script's
        // selectors expect.
        StringBuilder b = new StringBuilder("<div class=\"credential-card\" contenteditable=\"false\" data-group-name=\"")
                .append(escapeHtmlAttr(g)).append("\" data-title=\"").append(escapeHtmlAttr(t))
                .append("\" data-url=\"").append(escapeHtmlAttr(u)).append("\" data-accounts=\"")
                .append(escapeHtmlAttr(accounts.toString())).append("\"><div class=\"cred-group\"><span class=\"cred-group-name\">")
                .append(escapeHtmlAttr(g)).append("</span>").append(button("add", "Add password to group", true))
                .append(button("group", "Group options", true)).append("</div><div class=\"cred-head\"><span class=\"cred-title\">")
                .append(escapeHtmlAttr(t)).append("</span>");
        if (!u.isEmpty()) {
            b.append("<span class=\"cred-url cred-btn\" data-act=\"open\" role=\"button\">").append(escapeHtmlAttr(u)).append("</span>");
        }
        b.append("</div><div class=\"cred-rows\">");
        // One .cred-row is written per account in array order; the script maps the position of a
        // row in the card to the same index in data-accounts.
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.optJSONObject(i);
            if (account == null) continue;
            b.append("<div class=\"cred-row\">");
            String entry = account.optString("title", "");
            if (!entry.isEmpty()) b.append("<div class=\"cred-entry\">").append(escapeHtmlAttr(entry)).append("</div>");
            // The password span is always empty here: CSS shows bullets until the script fills it
            // with the text returned by revealCredentialPassword.
            b.append("<div class=\"cred-line\"><span class=\"cred-user\">").append(escapeHtmlAttr(account.optString("username", "")))
                    .append("</span>").append(button("copy-user", "Copy username", false))
                    .append("</div><div class=\"cred-line\"><span class=\"cred-pass\"></span>")
                    .append(button("reveal", "Show password", false)).append(button("copy-pass", "Copy password", false))
                    .append("</div><div class=\"cred-line cred-edit-only\">").append(button("edit", "Edit", false))
                    .append(button("move", "Move to group", false)).append(button("delete", "Delete", false))
                    .append("</div></div>");
        }
        b.append("</div>");
        if (!n.isEmpty()) b.append("<div class=\"cred-notes\">").append(escapeHtmlAttr(n)).append("</div>");
        return b.append("</div>").toString();
    }

    private static String button(String act, String label, boolean editOnly) {
        // The span has no text; CSS gives each data-act its visible label through ::after, and
        // cred-edit-only buttons are hidden in read-only pages.
        return "<span class=\"cred-btn" + (editOnly ? " cred-edit-only" : "") + "\" data-act=\"" + act
                + "\" role=\"button\" aria-label=\"" + label + "\"></span>";
    }

    /** Cards written with single-quoted data-accounts become the double-quoted, escaped form. */
    static String migrateLegacyCredentialCards(String html) {
        // A null body becomes "", and HTML without the single-quoted form is returned unchanged
        // without running the regex.
        if (html == null) return "";
        if (!html.contains("data-accounts='")) return html;
        Matcher m = SINGLE_QUOTED_ACCOUNTS.matcher(html);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            // Each value is decoded and then escaped again. quoteReplacement is needed because
            // appendReplacement would treat '$' or '\' in the JSON as group references. Example:
            // data-accounts='[{"cipher":"a&amp;b"}]' becomes
            // data-accounts="[{&quot;cipher&quot;:&quot;a&amp;b&quot;}]".
            m.appendReplacement(out, Matcher.quoteReplacement(
                    "data-accounts=\"" + escapeHtmlAttr(decodeHtmlEntities(m.group(1))) + "\""));
        }
        return m.appendTail(out).toString();
    }

    /** Escapes & < > " ' and line breaks, so the result fits in a double- or single-quoted attribute on one line. */
    static String escapeHtmlAttr(String value) {
        // Null gives "", so callers can pass optional fields directly.
        if (value == null) return "";
        StringBuilder out = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Example: He said "a<b" becomes He said &quot;a&lt;b&quot;. Every other character,
            // non-ASCII included, is copied unchanged.
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                case '\n': out.append("&#10;"); break;
                case '\r': out.append("&#13;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Decodes &amp; &lt; &gt; &quot; &apos; &nbsp; and numeric references in one pass (anything
     * else stays as written), so decodeHtmlEntities(escapeHtmlAttr(s)) equals s.
     */
    static String decodeHtmlEntities(String text) {
        if (text == null) return "";
        // Without any '&' there is nothing to decode, so the same string is returned.
        if (text.indexOf('&') < 0) return text;
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A reference needs a non-empty name of at most 9 characters before the nearest ';'.
            // "&amp;" at index 0 has its ';' at 4 and decodes to "&", while "AT&T; x" tries the
            // name "T", gets null, and keeps its '&' as written.
            int semi = c == '&' ? text.indexOf(';', i + 1) : -1;
            String decoded = semi > i + 1 && semi - i <= 10 ? entity(text.substring(i + 1, semi)) : null;
            if (decoded == null) {
                out.append(c);
            } else {
                out.append(decoded);
                // Jumping to the ';' lets the loop's increment continue right after the reference,
                // so the decoded text is never scanned again, and "&amp;lt;" gives "&lt;" rather
                // than "<".
                i = semi;
            }
        }
        return out.toString();
    }

    private static String entity(String name) {
        switch (name) {
            case "amp": return "&";
            case "lt": return "<";
            case "gt": return ">";
            case "quot": return "\"";
            case "apos": return "'";
            case "nbsp": return "\u00a0";
            default: break;
        }
        // Decimal references take 1 to 7 digits and hex ones 1 to 6. Zero or anything beyond the
        // valid code point range returns null, so the reference stays as written. "&#10;" gives a
        // new line and "&#x1F511;" gives a key symbol made of two chars.
        int cp = -1;
        if (name.matches("#[0-9]{1,7}")) cp = Integer.parseInt(name.substring(1));
        else if (name.matches("#[xX][0-9a-fA-F]{1,6}")) cp = Integer.parseInt(name.substring(2), 16);
        return cp > 0 && Character.isValidCodePoint(cp) ? new String(Character.toChars(cp)) : null;
    }

    /**
     * Note HTML as text: tags out, entities decoded, <br> and block boundaries as new lines,
     * password cards as one "🔑 title" line, scripts, styles and attachment paths dropped.
     */
    static String plainNoteText(String html) {
        // Null or empty HTML gives "".
        if (html == null || html.isEmpty()) return "";
        StringBuilder out = new StringBuilder(html.length());
        int i = 0, n = html.length();
        while (i < n) {
            // Text between tags is decoded on its own, so entities never merge with markup.
            int lt = html.indexOf('<', i);
            if (lt < 0) lt = n;
            if (lt > i) out.append(decodeHtmlEntities(html.substring(i, lt)));
            if (lt >= n) break;
            // Comments are dropped whole; an unclosed "<!--" drops everything after it.
            if (html.startsWith("<!--", lt)) {
                int end = html.indexOf("-->", lt + 4);
                i = end < 0 ? n : end + 3;
                continue;
            }
            // A '<' with no closing '>' or no tag name is kept as a literal, so "a < b" survives
            // as "a < b".
            int gt = tagEnd(html, lt);
            Matcher m = TAG_NAME.matcher(html.substring(lt + 1, gt < 0 ? n : gt));
            if (gt < 0 || !m.find()) {
                out.append('<');
                i = lt + 1;
                continue;
            }
            String tag = html.substring(lt, gt + 1), name = m.group(2).toLowerCase(Locale.US);
            boolean closing = !m.group(1).isEmpty();
            i = gt + 1;
            // The content of these elements is skipped entirely instead of being read as text.
            if (!closing && (name.equals("script") || name.equals("style") || name.equals("head") || name.equals("title"))) {
                i = skipElement(html, i, name);
            } else if (name.equals("br")) {
                out.append('\n');
            } else if (!closing && hasClass(tag, "credential-card")) {
                // data-title holds escaped text, so it is decoded here. The whole card is then
                // skipped, so its usernames and button markup never reach the text, and a card
                // without a title reads "🔑 Password".
                String title = decodeHtmlEntities(attribute(tag, "data-title")).trim();
                newLine(out);
                out.append("\uD83D\uDD11 ").append(title.isEmpty() ? "Password" : title).append('\n');
                i = skipElement(html, i, name);
            } else if (!closing && name.equals("div") && hasClass(tag, "u")) {
                // A div with class "u" is the path line inside a file attachment, so it is skipped
                // with all its content.
                i = skipElement(html, i, name);
            } else if (BLOCK.matcher(name).matches()) {
                newLine(out);
            }
        }
        // Trimming removes the break that a trailing block or <br> leaves at the end.
        return out.toString().trim();
    }

    private static void newLine(StringBuilder out) {
        // Nothing is added to an empty builder, so leading block tags don't create blank lines at
        // the top.
        if (out.length() > 0 && out.charAt(out.length() - 1) != '\n') out.append('\n');
    }

    /** Index of the '>' closing the tag that starts at lt, skipping quoted attribute values; -1 if none. */
    private static int tagEnd(String html, int lt) {
        // Quotes are tracked so that a '>' inside a value doesn't end the tag: for <a title="x>y">
        // the final '>' is returned.
        char quote = 0;
        for (int i = lt + 1; i < html.length(); i++) {
            char c = html.charAt(i);
            if (quote != 0) {
                if (c == quote) quote = 0;
            } else if (c == '"' || c == '\'') {
                quote = c;
            } else if (c == '>') {
                return i;
            }
        }
        return -1;
    }

    /** Index just past the tag closing the element opened before from (same name, nested ones counted). */
    private static int skipElement(String html, int from, String name) {
        // Script, style and title content is raw text, so the first matching closing tag ends it
        // without counting nesting, and if there is none everything to the end is skipped.
        if (name.equals("script") || name.equals("style") || name.equals("title")) {
            Matcher close = Pattern.compile("</" + name + "\\s*>", Pattern.CASE_INSENSITIVE).matcher(html);
            return close.find(from) ? close.end() : html.length();
        }
        // Other elements count nesting by name. A self-closing tag such as <div/> is not counted,
        // and if the closing tag is missing the rest of the HTML is skipped.
        int depth = 1, i = from;
        while (i < html.length()) {
            int lt = html.indexOf('<', i);
            int gt = lt < 0 ? -1 : tagEnd(html, lt);
            if (gt < 0) break;
            i = gt + 1;
            Matcher m = TAG_NAME.matcher(html.substring(lt + 1, gt));
            // Tags with another name, and text that isn't a tag, don't change the depth.
            if (!m.find() || !m.group(2).equalsIgnoreCase(name)) continue;
            if (!m.group(1).isEmpty()) depth--;
            else if (html.charAt(gt - 1) != '/') depth++;
            if (depth == 0) return i;
        }
        return html.length();
    }

    private static boolean hasClass(String tag, String cls) {
        // Class tokens must match exactly, so "credential-card-x" does not count as
        // "credential-card"; a missing class attribute yields "", which matches nothing.
        for (String c : attribute(tag, "class").split("\\s+")) if (c.equals(cls)) return true;
        return false;
    }

    private static String attribute(String tag, String name) {
        // Whitespace is required before the name, so looking for "title" does not hit
        // data-title="…". Double-quoted, single-quoted and unquoted values are accepted, and "" is
        // returned when the attribute is absent; the value is returned still escaped.
        Matcher m = Pattern.compile("\\s" + Pattern.quote(name) + "\\s*=\\s*(\"([^\"]*)\"|'([^']*)'|([^\\s>]+))",
                Pattern.CASE_INSENSITIVE).matcher(tag);
        if (!m.find()) return "";
        return m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4);
    }
}
