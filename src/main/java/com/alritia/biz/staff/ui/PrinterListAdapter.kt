package com.alritia.biz.staff.ui

import android.bluetooth.BluetoothDevice
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alritia.biz.staff.PrinterController
import com.alritia.biz.staff.R

class PrinterListAdapter(
    private var printerList: List<BluetoothDevice>,
    var printerController: PrinterController?
) : RecyclerView.Adapter<PrinterListAdapter.ViewHolder>() {

    /**
     * Printers ticked by the user; contents are changed in place by the checkboxes, not copied.
     */
    var selectedPrinter: ArrayList<BluetoothDevice> = arrayListOf()

    /**
     * Replaces the selection; null clears it. Redraws all rows so every checkbox matches the new
     * list.
     */
    fun setSelected(data: ArrayList<BluetoothDevice>?) {
        selectedPrinter.clear()
        data?.let {
            selectedPrinter.addAll(it)
        }
        notifyDataSetChanged()
    }

    //Inflate the layout when view holder created
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val context = parent.context
        val inflater = LayoutInflater.from(context)
        // Inflate the custom layout
        val printerView = inflater.inflate(R.layout.item_rv_printer, parent, false)


        // Return a new holder instance
        return ViewHolder(printerView)
    }


    // total data count
    override fun getItemCount(): Int {
        return printerList.size
    }

    // Bind data at specific position
    override fun onBindViewHolder(
        holder: ViewHolder,
        position: Int
    ) {
        holder.tvBluetoothName.text = printerList[position].name
        holder.tvBluetoothMac.text = printerList[position].address

        // Reads position when clicked; the list is not replaced after construction, so the
        // captured index stays valid.
        holder.tvTestPrint.setOnClickListener {
            printerController?.testPrint(printerList[position])
        }

        // Detach the recycled holder's old listener so setting the state doesn't alter another printer's selection
        holder.cbPrinterEnabled.setOnCheckedChangeListener(null)
        holder.cbPrinterEnabled.isChecked = selectedPrinter.contains(printerList[position])
        // The contains checks keep each device in the list at most once even if the event fires
        // twice.
        holder.cbPrinterEnabled.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked && !selectedPrinter.contains(printerList[position])) {
                selectedPrinter.add(printerList[position])
            } else if (!isChecked && selectedPrinter.contains(printerList[position])) {
                selectedPrinter.remove(printerList[position])
            }

        }
    }

    // Provide a direct reference to each of the views within a data item
    // using the "view holder pattern".
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * A layout without these ids fails here at inflation time rather than later when binding.
         */
        val tvBluetoothName = itemView.findViewById<TextView>(R.id.tv_bluetooth_name)!!
        val tvBluetoothMac = itemView.findViewById<TextView>(R.id.tv_bluetooth_mac)!!
        val tvTestPrint = itemView.findViewById<TextView>(R.id.tv_test_print)!!
        val cbPrinterEnabled= itemView.findViewById<CheckBox>(R.id.cb_enabled)!!
    }
}
